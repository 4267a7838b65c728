package dev.mai.android

import androidx.core.content.FileProvider

/**
 * [FileProvider] for camera shots, referenced by name from the manifest.
 */
class CameraShots : FileProvider()
