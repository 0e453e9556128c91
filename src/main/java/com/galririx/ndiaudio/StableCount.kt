package com.galririx.ndiaudio

/**
 * Restituisce la nuova lettura del numero di connessioni solo se è valida
 * (`now >= 0`), coincide con la lettura precedente (`pending`) e differisce
 * dal valore già accettato (`last`); altrimenti `null`.
 */
fun stableCount(last: Int, pending: Int, now: Int): Int? =
    if (now >= 0 && now == pending && now != last) now else null
