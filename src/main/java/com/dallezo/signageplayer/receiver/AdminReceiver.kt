package com.dallezo.signageplayer.receiver

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin receiver.
 */
class AdminReceiver : DeviceAdminReceiver() {
}
