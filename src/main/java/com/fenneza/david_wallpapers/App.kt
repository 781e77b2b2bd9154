/*
 * Starts Koin with the application Context, which FavoritesRepository and getDaggerAppComponent
 * later fetch, and registers both view models. Then it configures and starts Fresco for image
 * loading.
 */
package com.fenneza.david_wallpapers

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.memory.BitmapPoolType
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.platform.PlatformDecoderOptions
import com.fenneza.david_wallpapers.preview.PreviewViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module {
                // The wallpaper id arrives as the first Koin parameter, so each preview's model is
                // built for its own wallpaper.
                viewModel { (wallpaperId: String) -> PreviewViewModel(wallpaperId) }
                viewModel { ActionsViewModel() }
            })
        }
        // Java memory and platform decoders: these work on every device, and off-device too
        val config = ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setPoolFactory(PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build()))
            .apply {
                // Together with the Java buffer memory and dummy bitmap pool above, this keeps
                // decoding off native code.
                experiment().setNativeCodeDisabled(true)
                experiment().setPlatformDecoderOptions(PlatformDecoderOptions(true, true))
            }.build()
        // Done in Application.onCreate, before any activity inflates a Drawee view, which needs
        // Fresco initialized first.
        Fresco.initialize(this, config, null, false)
    }
}
