package com.galririx.ndiaudio

import android.service.notification.NotificationListenerService

/**
 * The component that holds notification access, so that [AppSource] may read the active media
 * sessions; it needs nothing of the notifications themselves.
 */
class AppSourceService : NotificationListenerService()
