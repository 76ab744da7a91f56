package app.input

/**
 * The page's text editors under the name PageCore, TextEditor and KeyboardApi give them.
 */
typealias TextEditorManager = AppletPageView
