/*
 * Shows a bottom-anchored dialog that the back key and outside touches cannot close, asking the
 * user to grant one applet scope. It styles itself from the auth view configuration for light or
 * dark mode and fills in the applet's avatar, name, type, scope description and privacy notice.
 * Allow or Deny writes the chosen status through AppletScopeManager, answers every callback queued
 * under requestScopeKey in the shared requestScopeMap, clears that list and dismisses. A
 * ViewSwitcher flips between the scope page and a notice page whose text is built when that page
 * is first opened. onStart and onStop attach and detach a lifecycle observer on the host activity,
 * and orientation changes resize the two buttons.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Application
import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.ViewSwitcher
import app.display.applyAppletText
import app.display.dip
import app.display.isVisible
import app.display.setFullScreenBySystemUiFlags
import app.display.setStatusBarTransparent
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ThemeRes
import app.ids.ViewIds
import app.store3.StoreProvider
import app.util.ThemeUtils
import com.syvonix.lib.applet.client.FinAppConfig
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.widget.OrientationListenFrameLayout
import java.util.Locale

/**
 * The caller owns requestScopeMap and this dialog changes it: a button click empties the list
 * stored under requestScopeKey after answering it, and onStop removes that key, so callbacks still
 * queued at stop time get no answer from here.
 */
internal class AppletScopeDialog(
    internal val activity: FinAppHomeActivity,
    private val appletScopeManager: AppletScopeManager,
    private val requestScopeMap: MutableMap<String, MutableList<AppletScopeRequestCallback>>,
    private val requestScopeKey: String,
    private val scopeBean: AppletScopeBean
) : Dialog(activity, ThemeRes.dialogTheme) {

    /**
     * Read once at construction; every later use of the applet's info, id and config goes through
     * this reference.
     */
    private val appContext = activity.appContext
    /**
     * Lazy, so the theme mode is read on first access only; a theme change while the dialog is
     * open does not restyle it.
     */
    internal val systemDarkMode by lazy {
        ThemeUtils.getThemeMode(activity) == "dark"
    }
    private val lifecycleObserver by lazy(LifecycleObserverLambda(this))
    internal val animationInterpolator by lazy(AnimationInterpolatorLambda)
    /**
     * Shared by all four switcher animations, in milliseconds.
     */
    internal val animationDuration = 300L
    /**
     * All four deltas are 0, so this animation leaves the view in place for 300 ms with the shared
     * interpolator.
     */
    private val inAnimationFromLeft by lazy {
        TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }
    private val outAnimationToRight by lazy(OutAnimationToRightLambda(this))
    private val inAnimationFromRight by lazy(InAnimationFromRightLambda(this))
    private val outAnimationToLeft by lazy {
        TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
            0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }
    /**
     * Lazy because onCreate reads it dozens of times; it supplies every size, color, image and
     * button style below.
     */
    internal val authViewConfig by lazy(AuthViewConfigLambda)

    /**
     * Set to true whenever a switcher transition starts; both notice buttons return early while it
     * is true, so taps during a transition are ignored.
     */
    internal var isInAnimation = false

    /**
     * setContentView has to run first, because the findViewById override below throws when a view
     * is not found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.dialogAppletScope)
        // With both flags off, neither the back key nor a touch outside closes the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<OrientationListenFrameLayout>(ViewIds.orientationLayout)
            .setOnOrientationChangedListener(object :
                OrientationListenFrameLayout.OnOrientationChangedListener {
                override fun onOrientationChanged(orientation: Int) {
                    this@AppletScopeDialog.onOrientationChanged(orientation)
                }
            })
        findViewById<TextView>(ViewIds.tvAllowUsing).run {
            text = context.getString(StringIds.allowUsingText).applyAppletText()
        }
        findViewById<TextView>(ViewIds.tvAllowBackground).run {
            text = context.getString(StringIds.allowBackgroundText).applyAppletText()
        }
        // Text sizes are the same in both modes; only colors, images and button styles depend on
        // systemDarkMode below.
        findViewById<TextView>(ViewIds.tvTitle).textSize = authViewConfig.appletNameTextSize
        findViewById<TextView>(ViewIds.tvApply).textSize = authViewConfig.appletNameTextSize
        findViewById<TextView>(ViewIds.tvDesc).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(ViewIds.tvAllowUsing).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(ViewIds.tvAllowBackground).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(ViewIds.tvDetail).textSize = authViewConfig.authorizeDescriptionTextSize
        findViewById<TextView>(ViewIds.tvAuthNoticeTitle).textSize = authViewConfig.agreementTitleTextSize
        findViewById<TextView>(ViewIds.tvAuthNotice).textSize = authViewConfig.agreementDescriptionTextSize
        // Each view takes the Dark variant of its config field here and the Light variant in the
        // else branch; the two branches touch the same views in the same order.
        if (systemDarkMode) {
            findViewById<TextView>(ViewIds.tvTitle).setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(ViewIds.tvApply).setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(ViewIds.tvDesc).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(ViewIds.tvAllowUsing).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(ViewIds.tvAllowBackground).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(ViewIds.tvDetail).setTextColor(authViewConfig.authorizeDescriptionDarkColor)
            findViewById<TextView>(ViewIds.tvAuthNoticeTitle).setTextColor(authViewConfig.agreementTitleDarkColor)
            findViewById<TextView>(ViewIds.tvAuthNotice).setTextColor(authViewConfig.agreementDescriptionDarkColor)
            findViewById<ImageView>(ViewIds.ivAuthInfo).setImageResource(authViewConfig.agreementDarkImage)
            findViewById<ImageView>(ViewIds.ivAllowUsing).setImageResource(authViewConfig.authorizeSelectedDarkImage)
            findViewById<ImageView>(ViewIds.ivAllowBackground).setImageResource(authViewConfig.authorizeSelectedDarkImage)
            findViewById<Button>(ViewIds.btnDeny).setTextColor(getButtonTextColor(authViewConfig.rejectButtonDarkConfig))
            findViewById<Button>(ViewIds.btnDeny).background = getButtonBackground(authViewConfig.rejectButtonDarkConfig)
            findViewById<Button>(ViewIds.btnAllow).setTextColor(getButtonTextColor(authViewConfig.allowButtonDarkConfig))
            findViewById<Button>(ViewIds.btnAllow).background = getButtonBackground(authViewConfig.allowButtonDarkConfig)
        } else {
            findViewById<TextView>(ViewIds.tvTitle).setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(ViewIds.tvApply).setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(ViewIds.tvDesc).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(ViewIds.tvAllowUsing).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(ViewIds.tvAllowBackground).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(ViewIds.tvDetail).setTextColor(authViewConfig.authorizeDescriptionLightColor)
            findViewById<TextView>(ViewIds.tvAuthNoticeTitle).setTextColor(authViewConfig.agreementTitleLightColor)
            findViewById<TextView>(ViewIds.tvAuthNotice).setTextColor(authViewConfig.agreementDescriptionLightColor)
            findViewById<ImageView>(ViewIds.ivAuthInfo).setImageResource(authViewConfig.agreementLightImage)
            findViewById<ImageView>(ViewIds.ivAllowUsing).setImageResource(authViewConfig.authorizeSelectedLightImage)
            findViewById<ImageView>(ViewIds.ivAllowBackground).setImageResource(authViewConfig.authorizeSelectedLightImage)
            findViewById<Button>(ViewIds.btnDeny).setTextColor(getButtonTextColor(authViewConfig.rejectButtonLightConfig))
            findViewById<Button>(ViewIds.btnDeny).background = getButtonBackground(authViewConfig.rejectButtonLightConfig)
            findViewById<Button>(ViewIds.btnAllow).setTextColor(getButtonTextColor(authViewConfig.allowButtonLightConfig))
            findViewById<Button>(ViewIds.btnAllow).background = getButtonBackground(authViewConfig.allowButtonLightConfig)
        }
        context.loadImage(
            findViewById<RoundedImageView>(ViewIds.ivAvatar),
            appContext.finAppInfo.appAvatar
        )
        // A null or empty applet title falls back to a fixed string passed through
        // applyAppletText; a non-empty title is shown as it is.
        findViewById<TextView>(ViewIds.tvTitle).run {
            val name = appContext.finAppInfo.appTitle.orEmpty()
            if (name.isEmpty()) {
                text = "小程序".applyAppletText()
            } else {
                text = name
            }
        }
        // These three fill the scope page and wire the notice icons; the notice text itself is
        // built on the first tap of the info icon.
        setAppType()
        setScopeInfo()
        setNotice()

        // Only the background-location scope shows the two-choice section. The initial check goes
        // to the background row when the combined location status from the scope list isAllow,
        // otherwise to the while-using row.
        if (scopeBean.isLocationBackgroundScope()) {
            findViewById<ScrollView>(ViewIds.svLocationBackground).visibility = View.VISIBLE
            if (AppletScopeBean.getCombineLocationScopeStatus(appletScopeManager.getAppletScopeList(false)).isAllow()) {
                findViewById<ImageView>(ViewIds.ivAllowUsing).visibility = View.GONE
                findViewById<ImageView>(ViewIds.ivAllowBackground).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(ViewIds.ivAllowUsing).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.ivAllowBackground).visibility = View.GONE
            }
            // The two rows act as a radio pair: each click shows its own check icon and hides the
            // other, and the Allow handler reads which icon is visible.
            findViewById<RelativeLayout>(ViewIds.rlAllowUsing).setOnClickListener {
                findViewById<ImageView>(ViewIds.ivAllowUsing).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.ivAllowBackground).visibility = View.GONE
            }
            findViewById<RelativeLayout>(ViewIds.rlAllowBackground).setOnClickListener {
                findViewById<ImageView>(ViewIds.ivAllowUsing).visibility = View.GONE
                findViewById<ImageView>(ViewIds.ivAllowBackground).visibility = View.VISIBLE
            }
        }

        // Deny persists DISALLOW, answers every queued callback with false, empties the list so it
        // cannot be answered twice, then dismisses.
        findViewById<Button>(ViewIds.btnDeny).setOnClickListener {
            scopeBean.status = AppletScopeBean.Status.DISALLOW
            appletScopeManager.updateAppletScope(scopeBean)
            requestScopeMap[requestScopeKey]?.let {
                it.forEach { callback ->
                    callback?.allow(false)
                }
                it.clear()
            }
            dismiss()
        }
        findViewById<Button>(ViewIds.btnAllow).setOnClickListener {
            // The status comes from whichever check icon is visible; if neither is visible, the
            // when matches nothing and the status keeps its earlier value before being saved.
            if (scopeBean.isLocationBackgroundScope()) {
                when {
                    findViewById<ImageView>(ViewIds.ivAllowUsing).isVisible() -> {
                        scopeBean.status = AppletScopeBean.Status.ALLOW_WHEN_USING
                    }
                    findViewById<ImageView>(ViewIds.ivAllowBackground).isVisible() -> {
                        scopeBean.status = AppletScopeBean.Status.ALLOW
                    }
                }
                appletScopeManager.updateAppletScope(scopeBean)
            } else {
                scopeBean.status = AppletScopeBean.Status.ALLOW
                appletScopeManager.updateAppletScope(scopeBean)
            }
            // Callbacks get scopeBean.isAllow() rather than a literal true, so the answer follows
            // whichever status was set above.
            requestScopeMap[requestScopeKey]?.let {
                it.forEach { callback ->
                    callback?.allow(scopeBean.isAllow())
                }
                it.clear()
            }
            dismiss()
        }
        // An empty click listener makes the placeholder clickable, so taps on it are consumed and
        // do not reach views beneath it.
        findViewById<RelativeLayout>(ViewIds.rlPlaceholder).setOnClickListener { }
    }

    /**
     * The window is sized after super.onStart: full width, height wrapped to content, and pinned
     * to the bottom edge.
     */
    override fun onStart() {
        super.onStart()
        activity.lifecycleRegistry.addObserver(lifecycleObserver)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * The dialog looks up only views of its own layout, which are always there.
     */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    /**
     * Removing the whole key, not just clearing its list, drops the entry from the shared map once
     * the dialog stops.
     */
    override fun onStop() {
        super.onStop()
        activity.lifecycleRegistry.removeObserver(lifecycleObserver)
        requestScopeMap.remove(requestScopeKey)
    }

    /**
     * Each time the dialog regains focus, the button layout is reapplied for the current
     * configuration's orientation, not only when the orientation listener fires.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    /**
     * Builds a two-state background: one rounded rectangle with the pressed colors and one with
     * the normal colors. Both use a 0.5 dp stroke and the configured corner radius converted to
     * pixels.
     */
    private fun getButtonBackground(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): Drawable {
        val stateListDrawable = StateListDrawable()
        val strokeWidth = activity.dip(0.5f)
        val cornerRadius = activity.dip(config.cornerRadius).toFloat()
        // StateListDrawable uses the first entry whose states match, so the pressed entry comes
        // first; the negated state in the second entry matches any state that is not pressed.
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_pressed),
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(config.pressedBackgroundColor)
                setStroke(strokeWidth, config.pressedBorderColor)
                setCornerRadius(cornerRadius)
            }
        )
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_pressed),
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(config.normalBackgroundColor)
                setStroke(strokeWidth, config.normalBorderColor)
                setCornerRadius(cornerRadius)
            }
        )
        return stateListDrawable
    }

    /**
     * The ColorStateList pairs states and colors by index: pressed takes pressedTextColor and
     * every other state takes normalTextColor.
     */
    private fun getButtonTextColor(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(-android.R.attr.state_pressed))
        val colors = intArrayOf(config.pressedTextColor, config.normalTextColor)
        return ColorStateList(states, colors)
    }

    /**
     * The casts require both buttons to sit in a LinearLayout. In landscape each button gets a
     * fixed 200 dp width with no weight. In portrait each gets width 0 and weight 1, so the two
     * split the row equally.
     */
    private fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.setFullScreenBySystemUiFlags(null, -1)
            findViewById<Button>(ViewIds.btnDeny).run {
                (layoutParams as LinearLayout.LayoutParams).run {
                    this.weight = 0.0f
                    this.width = context.dip(200)
                }
                requestLayout()
            }
            findViewById<Button>(ViewIds.btnAllow).run {
                (layoutParams as LinearLayout.LayoutParams).run {
                    this.weight = 0.0f
                    this.width = context.dip(200)
                }
                requestLayout()
            }
        } else {
            window?.setStatusBarTransparent(null, -1)
            findViewById<Button>(ViewIds.btnDeny).run {
                (layoutParams as LinearLayout.LayoutParams).run {
                    this.weight = 1.0f
                    this.width = 0
                }
                requestLayout()
            }
            findViewById<Button>(ViewIds.btnAllow).run {
                (layoutParams as LinearLayout.LayoutParams).run {
                    this.weight = 1.0f
                    this.width = 0
                }
                requestLayout()
            }
        }
    }

    /**
     * A "release" applet hides the type label. Any other type shows getAppTypeText unless it is
     * null or blank. When hidden, the text is also cleared so stale text never remains.
     */
    private fun setAppType() {
        if (appContext.finAppInfo.appType == "release") {
            findViewById<TextView>(ViewIds.tvAppType).run {
                visibility = View.GONE
                text = ""
            }
        } else {
            val appType = appContext.finAppInfo.getAppTypeText(context)
            if (appType.isNullOrBlank()) {
                findViewById<TextView>(ViewIds.tvAppType).run {
                    visibility = View.GONE
                    text = ""
                }
            } else {
                findViewById<TextView>(ViewIds.tvAppType).run {
                    visibility = View.VISIBLE
                    text = appType
                }
            }
        }
    }

    /**
     * The notice title is cleared before the handler runs; the handler gets the applet id, the
     * applet info and a CustomAuthInfoCallback bound to this dialog and the custom document name
     * and URL.
     */
    private fun setAuthInfoWithCustom(handler: IAuthInfoHandler, customDocName: String?, customDocUrl: String?) {
        findViewById<TextView>(ViewIds.tvAuthNoticeTitle).text = ""
        handler.customizeAuthInfo(
            context,
            appContext.appId,
            appContext.finAppInfo,
            CustomAuthInfoCallback(this, customDocName, customDocUrl)
        )
    }

    /**
     * Builds the default notice text with two links, the document name and the feedback label. The
     * document name falls back to a formatted string that includes the applet title when no custom
     * name is given.
     */
    internal fun setAuthInfoWithDefault(customDocName: String?, customDocUrl: String?) {
        val appInfo = appContext.finAppInfo
        val docName = if (customDocName.isNullOrEmpty()) {
            context.getString(StringIds.authDefaultDocName, appInfo.appTitle)
        } else customDocName
        val feedback = context.getString(StringIds.complaint)
        val message = context.getString(StringIds.authNoticeFormat, scopeBean.getScopeName(activity), docName, feedback).applyAppletText(docName)
        val ssb = SpannableStringBuilder(message)
        // The span covers the first occurrence of docName in the message. For example, a
        // 6-character docName starting at index 10 gives a span over 10 to 16; the exclusive flags
        // keep text inserted at either end out of the link.
        ssb.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    DefaultDocSpan(this@AppletScopeDialog, customDocUrl, docName, appContext.finAppInfo).onClick(widget)
                }

                // super is not called, so the default link styling is skipped and only the color
                // is set, picked by the current mode.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = if (systemDarkMode) authViewConfig.linkDarkColor else authViewConfig.linkLightColor
                }
            },
            message.indexOf(docName),
            message.indexOf(docName) + docName.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The feedback span works the same way, covering the first occurrence of the feedback
        // label; its click opens the feedback page for the host activity.
        ssb.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    MoreMenuHelper.goToFeedbackPage(activity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = if (systemDarkMode) authViewConfig.linkDarkColor else authViewConfig.linkLightColor
                }
            },
            message.indexOf(feedback),
            message.indexOf(feedback) + feedback.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan onClick
        // methods; without it the links would not respond.
        findViewById<TextView>(ViewIds.tvAuthNotice).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(ViewIds.tvAuthNotice).text = ssb
    }

    /**
     * The info icon is visible only when privacySettingType equals 2; its listener is attached in
     * either case.
     */
    private fun setNotice() {
        findViewById<ImageView>(ViewIds.ivAuthInfo).visibility = if (appContext.finAppInfo.privacySettingType == 2) View.VISIBLE else View.GONE
        findViewById<ImageView>(ViewIds.ivAuthInfo).setOnClickListener {
            if (isInAnimation) return@setOnClickListener
            findViewById<ViewSwitcher>(ViewIds.viewSwitcher).run {
                inAnimation = inAnimationFromRight
                outAnimation = outAnimationToLeft
                isInAnimation = true
                // The switcher moves forward before the text check, so the notice page opens even
                // when its text is already filled.
                showNext()
            }
            // Non-empty text means the notice was built on an earlier open and is reused. If a
            // custom handler never sets the text, it stays empty and is requested again on every
            // open.
            val text = findViewById<TextView>(ViewIds.tvAuthNotice).text
            if (text.isNotEmpty()) {
                return@setOnClickListener
            }
            val application = context.applicationContext as Application
            val privacySetting = StoreProvider.getOrCreate(application).privacySettingStore.load(appContext.appId.orEmpty())
            val docName = privacySetting?.customDocName
            val docUrl = privacySetting?.customDocUrl
            // The handler is looked up from the class configured in authInfoHandlerClass; when the
            // lookup returns null, the default notice built from the stored privacy settings is
            // used.
            val handler = IAuthInfoHandler.getInstance(appContext.finAppConfig.authInfoHandlerClass)
            if (handler == null) {
                setAuthInfoWithDefault(docName, docUrl)
            } else {
                setAuthInfoWithCustom(handler, docName, docUrl)
            }
        }
        // The back icon reverses the flip, using the left-in and right-out animations, with the
        // same guard against taps during a transition.
        findViewById<ImageView>(ViewIds.ivAuthBack).setOnClickListener {
            if (isInAnimation) return@setOnClickListener
            findViewById<ViewSwitcher>(ViewIds.viewSwitcher).run {
                inAnimation = inAnimationFromLeft
                outAnimation = outAnimationToRight
                isInAnimation = true
                showPrevious()
            }
        }
    }

    /**
     * Fills the scope description and picks one detail message from the stored privacy settings by
     * scope name. Several scopes share a field: for example, both "scope.userLocation" and
     * "scope.userLocationBackground" read locationMes. An unlisted scope, missing settings or a
     * missing field gives null.
     */
    private fun setScopeInfo() {
        findViewById<TextView>(ViewIds.tvDesc).text = scopeBean.getDesc(context)
        val application = context.applicationContext as Application
        val privacySetting = StoreProvider.getOrCreate(application).privacySettingStore.load(appContext.appId.orEmpty())
        val userMessageType = privacySetting?.userMessageType
        val message = when (scopeBean.scope) {
            "scope.userInfo" -> {
                userMessageType?.userMes
            }
            "scope.getPhoneNumber" -> {
                userMessageType?.userMes
            }
            "scope.userLocation" -> {
                userMessageType?.locationMes
            }
            "scope.userLocationBackground" -> {
                userMessageType?.locationMes
            }
            "scope.writePhotosAlbum" -> {
                userMessageType?.photoAlbum
            }
            "scope.addPhoneContact" -> {
                userMessageType?.addressBook
            }
            "scope.camera" -> {
                userMessageType?.camera
            }
            "scope.record" -> {
                userMessageType?.microphone
            }
            "scope.bluetooth" -> {
                userMessageType?.bluetooth
            }
            else -> null
        }
        findViewById<TextView>(ViewIds.tvDetail).text = message
        // A null or empty message hides the detail line; the locale check that follows can still
        // hide a non-empty one.
        if (message.isNullOrEmpty()) {
            findViewById<TextView>(ViewIds.tvDetail).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.tvDetail).visibility = View.VISIBLE
        }
        // The detail text is only shown for a Chinese locale
        if (context.resources.configuration.locale.language != Locale.CHINA.language) {
            findViewById<TextView>(ViewIds.tvDetail).visibility = View.GONE
        }
    }
}
