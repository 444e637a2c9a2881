package ca.brisatra.simplex.appupdate

import androidx.core.content.FileProvider

// FileProvider used only for staged update files.
class UpdateFileProvider : FileProvider()
