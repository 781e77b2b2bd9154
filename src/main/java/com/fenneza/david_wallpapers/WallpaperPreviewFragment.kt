/*
 * Shows a full-screen preview of one wallpaper with a row of action buttons, chosen by platform
 * level and a settings flag. The wallpaper and an index label come from properties set in create.
 * A PreviewViewModel keyed by the wallpaper id drives the favorite state, toasts and button
 * visibility. An ActionsViewModel shared with the activity carries action requests out and results
 * back in. Button clicks post WallpaperAction requests, and results for this wallpaper come back
 * through dispatchAction, which shows success icons and an inline message; the close toggle and
 * menuHidden collapse or restore the buttons.
 */
package com.fenneza.david_wallpapers

import android.graphics.Point
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.annotation.IdRes
import com.appcore.common.di.getDaggerAppComponent
import com.appcore.common.favorites.storage.FavoritesRepository
import com.appcore.common.setupProgressBar
import com.david_wallpapers.core.models.Wallpaper
import com.david_wallpapers.space_ship.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.toolkit.core.listeners.ResultListener
import com.toolkit.core.providers.ViewProvider
import com.toolkit.views.arguments.argumentDelegate
import com.toolkit.views.arguments.parcelableArgument
import com.toolkit.views.arguments.stringArgument
import com.toolkit.views.hide
import com.toolkit.views.loading.progress.VisibilityLoader
import com.toolkit.views.show
import com.toolkit.wallpaper.actions.ActionTiming
import com.toolkit.wallpaper.actions.WallpaperActionType
import com.toolkit.wallpaper.actions.getScreenSize
import com.fenneza.david_wallpapers.preview.PreviewViewModel
import com.wppiotrek.wallpaper_support.actions.WallpaperAction
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class WallpaperPreviewFragment : BaseFragment() {

    /**
     * Written only by setMenuHidden from the btnClose listener and read by isMenuHidden, whose
     * value goes straight into menuListener, so true means the buttons are hidden.
     */
    private var menuHidden = false

    /**
     * Koin's viewModel delegate is lazy, so wallpaper.id is read on first use in onViewCreated,
     * after create has set the wallpaper; the id is passed as the model's constructor parameter.
     */
    private val previewModel by viewModel<PreviewViewModel> { parametersOf(wallpaper.id) }
    /**
     * Scoped to the host activity, so the instance handed to ActionsDialog in showOptionsDialog is
     * the same one observed here; results for other wallpapers can arrive on it, which
     * dispatchAction filters out.
     */
    private val actionsModel by sharedViewModel<ActionsViewModel>()

    private var screenWidth = 0
    private var screenHeight = 0

    private var elementIdx: String by argumentDelegate(stringArgument())
    /**
     * Set once in create; the preview model, every button request and the filter in dispatchAction
     * all key on wallpaper.id.
     */
    private var wallpaper: Wallpaper by argumentDelegate(parcelableArgument())

    // Hides the action buttons when true, otherwise shows them and refreshes the favorite toggle
    private val menuListener: ResultListener<Boolean>
        get() = ResultListener { hidden ->
            val toggle = view?.findViewById<ToggleButton>(R.id.tglFavorite)
            // The getter builds a new listener on each access and looks views up at call time;
            // every lookup is null-safe because view is null once the fragment's view is gone.
            val share = view?.findViewById<View>(R.id.btnShare)
            val download = view?.findViewById<View>(R.id.btnDownload)
            val lock = view?.findViewById<View>(R.id.btnLockScreen)
            val setWallpaper = view?.findViewById<View>(R.id.btnSetWallpaper)
            val setBySystem = view?.findViewById<View>(R.id.btnMore)

            if (hidden) {
                toggle?.hide()
                share?.hide()
                download?.hide()
                lock?.hide()
                setWallpaper?.hide()
                setBySystem?.hide()
            } else {
                toggle?.show()
                share?.show()
                download?.show()
                lock?.show()
                setWallpaper?.show()
                setBySystem?.show()

                // Re-read from FavoritesRepository each time the menu reopens. If tglFavorite's
                // change listener is attached and the value differs, setting isChecked fires it
                // and dispatches FavoriteChanged with the stored value.
                toggle?.isChecked =
                    FavoritesRepository.isFavorite(wallpaper.id)
            }
        }

    /**
     * Only 0 and 100 act: 0 clears any leftover message and success icon and shows the progress
     * container, 100 hides it, and values in between change nothing.
     */
    fun onLoadingProgress(progress: Int) {
        if (progress == 0) {
            view?.findViewById<View?>(R.id.toastMessage)?.hide()
            view?.findViewById<View?>(R.id.toast_success_icon)?.hide()
            view?.findViewById<View?>(R.id.progressContainer)?.show()
        }
        if (progress == 100) view?.findViewById<View?>(R.id.progressContainer)?.hide()
    }

    /**
     * The controller builder and its listener are created once; the returned listener can be
     * called with any wallpaper and each call builds a fresh controller from that shared builder.
     * Views are fetched through the providers only when needed.
     */
    private fun loadPreview(
        draweeView: ViewProvider<SimpleDraweeView>,
        progressBarView: ViewProvider<RelativeLayout>
    ): ResultListener<Wallpaper> {
        val loader = VisibilityLoader(progressBarView)
        val controller = Fresco.newDraweeControllerBuilder()
            .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                override fun onSubmit(id: String?, callerContext: Any?) {
                    // Called when Fresco submits the request, so the loader covers the whole fetch
                    // and decode.
                    loader.show()
                }

                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    loader.hide()
                    // The drawee view is made visible only once a final image is set; on failure
                    // it keeps whatever visibility it had.
                    draweeView.provide().show()
                }

                override fun onFailure(id: String?, throwable: Throwable?) {
                    loader.hide()
                }
            })

        return ResultListener { model ->
            controller.setOldController(draweeView.provide().controller)
            val hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
            // A zero fade shows the image at once instead of fading it in.
            hierarchy.setFadeDuration(0)
            val uriUrl = model.asUri()
            draweeView.provide().hierarchy = hierarchy.build()
            controller.setImageRequest(uriUrl.asRequest())
            draweeView.provide().controller = controller.build()
        }
    }

    /**
     * btnClose is looked up inside menuView. When it is there and unchecked, checking it runs the
     * listener set in onViewCreated, which hides the buttons; if it is already checked, no change
     * event fires and only the messages are cleared.
     */
    private fun dismissMenu(menuView: View) {
        menuView.findViewById<ToggleButton?>(R.id.btnClose)?.isChecked =
            true
        hideMessages()
    }

    private fun hideMessages() {
        view?.findViewById<View?>(R.id.progressContainer)?.hide()
        view?.findViewById<TextView?>(R.id.toastMessage)?.hide()
        view?.findViewById<ImageView?>(R.id.toast_success_icon)?.hide()
    }


    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val menuMode = getDaggerAppComponent().wallpaperSettings()
            .isMenuElementEnabled()

        val sdk = Build.VERSION.SDK_INT
        // Lock-screen wallpapers need API 24, so older platforms get a layout without that button,
        // and menuMode decides whether the download button is included. Example: SDK 23 with
        // menuMode true picks action_buttons_layout_no_lock.
        val layoutId = when {
            sdk >= 24 && menuMode -> R.layout.action_buttons_layout_all
            sdk >= 24 && !menuMode -> R.layout.action_buttons_layout_no_download
            sdk < 24 && menuMode -> R.layout.action_buttons_layout_no_lock
            else -> R.layout.action_buttons_layout_no_download_no_lock
        }

        val container = view.findViewById<ViewGroup>(R.id.actionsButtonContainer)
        // Clears whatever the container holds so only the chosen button layout is inside it.
        container.removeAllViews()
        // With attachToRoot true, inflate returns the container itself, so buttonsView is the
        // container and lookups through it reach the inflated buttons.
        val buttonsView = layoutInflater.inflate(layoutId, container, true)

        observe(previewModel.favoriteState) {
            buttonsView?.findViewById<ToggleButton?>(R.id.tglFavorite)?.isChecked = it
        }
        observe(previewModel.messages) { showToast(it) }
        // menuListener hides the buttons on true, so the visibility flag is inverted before it
        // is passed on.
        observe(previewModel.buttonsVisible) { menuListener.onResult(!it) }

        previewModel.dispatch(PreviewViewModel.Event.WallpaperLoaded(wallpaper))

        // The shared model can deliver results for other wallpapers; dispatchAction drops any
        // whose id differs from this one.
        observe(actionsModel.actionResults) { dispatchAction(it) }
        observe(actionsModel.closeMenu) { _ -> dismissMenu(buttonsView) }

        // The providers resolve views by id when called, and the returned listener is invoked at
        // once to start loading this wallpaper.
        loadPreview(
            ViewProvider { view.findViewById(R.id.my_image_view) },
            ViewProvider { view.findViewById(R.id.progressContainer) }
        ).onResult(wallpaper)

        view.findViewById<ToggleButton>(R.id.btnClose)?.apply {
            // Checked means hidden: the new state is stored first and then read back through
            // isMenuHidden for menuListener.
            setOnCheckedChangeListener { _, isChecked ->
                setMenuHidden(isChecked)
                menuListener.onResult(isMenuHidden())
            }
        }

        // Click listeners are attached only when buttonsView is laid out and are set again on
        // every layout change, replacing the previous ones rather than stacking. Buttons missing
        // from the chosen layout come back null and are skipped.
        buttonsView.addOnLayoutChangeListener { requiredView, _, _, _, _, _, _, _, _ ->
            //favorite
            requiredView.findViewById<ToggleButton>(R.id.tglFavorite)?.apply {
                setOnCheckedChangeListener { _, isChecked ->
                    previewModel.dispatch(PreviewViewModel.Event.FavoriteChanged(isChecked))
                }
            }
            //share
            requiredView.findViewById<ImageButton>(R.id.btnShare)?.apply {
                setOnClickListener {
                    // Each button only posts a request carrying this wallpaper's id and a type;
                    // the outcome comes back through actionResults into dispatchAction.
                    actionsModel.actionRequests.setValue(
                        WallpaperAction(
                            wallpaper.id,
                            WallpaperActionType.SHARE,
                            null,
                            ActionTiming.BEFORE
                        )
                    )
                }
            }
            //download
            requiredView.findViewById<ImageButton>(R.id.btnDownload)?.apply {
                setOnClickListener {
                    actionsModel.actionRequests.setValue(
                        WallpaperAction(
                            wallpaper.id,
                            WallpaperActionType.DOWNLOAD,
                            null,
                            ActionTiming.BEFORE
                        )
                    )
                }
            }
            //more options
            requiredView.findViewById<ImageButton>(R.id.btnMore)?.apply {
                setOnClickListener {
                    actionsModel.actionRequests.setValue(
                        WallpaperAction(
                            wallpaper.id,
                            WallpaperActionType.SET_BY_SYSTEM_INTENT,
                            null,
                            ActionTiming.BEFORE
                        )
                    )
                }
            }
            //lock screen
            requiredView.findViewById<ImageButton>(R.id.btnLockScreen)?.apply {
                setOnClickListener {
                    actionsModel.actionRequests.setValue(
                        WallpaperAction(
                            wallpaper.id,
                            WallpaperActionType.SET_ON_LOCKSCREEN,
                            null,
                            ActionTiming.BEFORE
                        )
                    )
                }
            }

            //set as wallpaper
            requiredView.findViewById<ImageButton>(R.id.btnSetWallpaper)?.apply {
                setOnClickListener {
                    actionsModel.actionRequests.setValue(
                        WallpaperAction(
                            wallpaper.id,
                            WallpaperActionType.SET_WALLPAPER,
                            null,
                            ActionTiming.BEFORE
                        )
                    )
                }
            }
        }

        val progressBar = view.findViewById<View>(R.id.progressBar)
        setupProgressBar(progressBar)

        // Shows the index passed to create; tapping it opens the actions dialog on the shared
        // ActionsViewModel.
        view.findViewById<TextView?>(R.id.elementIndex)?.apply {
            text = elementIdx
            setOnClickListener {
                showOptionsDialog()
            }
        }

        // This runs after the btnClose listener is attached. If btnClose is found and was
        // unchecked, checking it goes through setMenuHidden and hides the buttons, so the menu
        // starts collapsed.
        dismissMenu(buttonsView)
    }

    /**
     * The icon fades in over 0–300 ms, stays, then fades out from 2000 to 2300 ms.
     * AnimationSet(false) keeps each child's own interpolator. Assigning animation rather than
     * calling startAnimation lets the set begin on the view's next draw. The end listener on
     * fadeOut hides the icon again, and if the id isn't in the layout the whole call does nothing.
     */
    private fun animateSuccessIcon(
        @IdRes id: Int
    ) {
        val icon = view?.findViewById<View?>(id)
        icon?.show()

        val fadeIn = AlphaAnimation(0f, 1f).apply {
            interpolator = DecelerateInterpolator()
            duration = 300
        }

        val fadeOut = AlphaAnimation(1f, 0f).apply {
            interpolator = AccelerateInterpolator()
            startOffset = 2000
            duration = 300
        }

        val set = AnimationSet(false).apply {
            addAnimation(fadeIn)
            addAnimation(fadeOut)
        }

        icon?.animation = set

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                icon?.hide()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
    }


    private fun showToast(msg : Int){
        // msg is a string resource id, resolved through getString.
        Toast.makeText(requireContext(), getString(msg), Toast.LENGTH_SHORT).show()
    }

    /**
     * If no activity is attached yet, point stays at 0×0 and so do both fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val point = Point()
        activity?.windowManager?.defaultDisplay?.getSize(point)
        screenWidth = point.x
        screenHeight = point.y
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false)
    }

    private fun showOptionsDialog() {
        ActionsDialog(requireActivity(), actionsModel).open()
    }

    /**
     * Results for other wallpapers return at once. Download, set-wallpaper and lock-screen results
     * each animate their own success icon; SET_BY_SYSTEM_INTENT shows only the message, and SHARE
     * or any other type shows nothing.
     */
    private fun dispatchAction (action: WallpaperAction){
        if (action.wallpaperId != wallpaper.id) return
        when (action.type) {
            WallpaperActionType.DOWNLOAD -> {
                if (action.wallpaperId == wallpaper.id)
                    animateSuccessIcon(R.id.ivDownloadComplete)
            }
            WallpaperActionType.SET_WALLPAPER -> {
                if (action.wallpaperId == wallpaper.id)
                    animateSuccessIcon(R.id.ivWallpaperSet)
            }
            WallpaperActionType.SET_ON_LOCKSCREEN -> {
                if (action.wallpaperId == wallpaper.id)
                    animateSuccessIcon(R.id.ivLockscreenSet)
            }
            else -> {
            }
        }

        // 0 serves as "no message", since Android resource ids are never 0. Example: DOWNLOAD maps
        // to after_download_snackbar_message, SHARE to 0.
        val msg = when {
            action.type == WallpaperActionType.SET_WALLPAPER ||
                    action.type == WallpaperActionType.SET_ON_LOCKSCREEN ||
                    action.type == WallpaperActionType.SET_BY_SYSTEM_INTENT ->
                R.string.toast_after_set
            action.type == WallpaperActionType.DOWNLOAD ->
                R.string.after_download_snackbar_message
            else -> 0
        }

        // Replaces the progress view with the inline message and tick, then hides both after 2000
        // ms; the delayed lookups go through view, so they do nothing if the view is gone by then.
        if (msg != 0) {
            view?.findViewById<View?>(R.id.progressContainer)?.hide()
            view?.findViewById<TextView?>(R.id.toastMessage)?.apply {
                show()
                setText(msg)
            }
            view?.findViewById<ImageView?>(R.id.toast_success_icon)?.apply {
                show()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                view?.findViewById<TextView?>(R.id.toastMessage)?.hide()
                view?.findViewById<ImageView?>(R.id.toast_success_icon)?.hide()
            }, 2000)
        }
    }

    companion object {

        /**
         * Both properties are assigned before the fragment is shown, which previewModel's lazy
         * parameter and onViewCreated rely on.
         */
        fun create (wallpaper: Wallpaper,elementIdx :String): WallpaperPreviewFragment {
            val fragment = WallpaperPreviewFragment()
            fragment.wallpaper = wallpaper
            fragment.elementIdx = elementIdx
            return fragment
        }

    }

    private fun Wallpaper.asUri() : Uri {
        // The URL comes from the settings' url source for this id, not from a field of the
        // Wallpaper itself.
        val url = getDaggerAppComponent().wallpaperSettings().urls().getWallpaperMax(this.id)
        return Uri.parse(url)
    }

    private fun Uri.asRequest() : ImageRequest {
        // The resize options ask Fresco to decode near the scaled screen size rather than at full
        // resolution.
        return ImageRequestBuilder.newBuilderWithSource(this)
            .setResizeOptions(resizeOptions())
            .build()
    }

    // Scales the decoded preview down on older platforms to limit memory use
    private fun resizeOptions(): ResizeOptions {
        val screenSize = getScreenSize(requireContext())
        val sdk = Build.VERSION.SDK_INT
        // Example: a 1080×1920 screen on SDK 26 gives factor 0.8 and a 864×1536 target; on SDK 23
        // it gives 540×960.
        val factor = when {
            sdk <= 23 -> 0.5f
            sdk <= 24 -> 0.7f
            sdk <= 27 -> 0.8f
            else -> 0.9f
        }
        return ResizeOptions((screenSize.x * factor).toInt(), (screenSize.y * factor).toInt())
    }

    /**
     * Only records the flag; the buttons change only when the value is also pushed through
     * menuListener, as the btnClose listener does.
     */
    fun setMenuHidden(hidden: Boolean) {
        this.menuHidden = hidden
    }

    fun isMenuHidden(): Boolean {
        return menuHidden
    }

}
