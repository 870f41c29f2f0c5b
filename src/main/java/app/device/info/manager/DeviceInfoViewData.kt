package app.device.info.manager

/**
 * One snapshot of the device state shown by the dock. wifiLevel is 0..4, or -1 when wifi is not
 * connected. Each step count is the stream's maximum volume; null leaves the previous one in place.
 */
data class DeviceInfoViewData(
        val batteryPercent: Int,
        val charging: Boolean,
        val wifiLevel: Int,
        val musicStep: Int,
        val musicSteps: Int?,
        val alarmStep: Int,
        val alarmSteps: Int?,
        val notificationStep: Int,
        val notificationSteps: Int?
)
