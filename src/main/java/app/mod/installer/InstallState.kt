package app.mod.installer

/** The steps of the mod sheet's install button. */
enum class InstallState { NOT_INITIALIZED, DOWNLOAD, DOWNLOAD_COMPLETE, INSTALL, INSTALL_COMPLETE, CHECK, FINISH }
