package app.bridge;

/** Written in Kotlin: app/bridge/FinAppProcess.kt. */
parcelable FinAppProcess;
