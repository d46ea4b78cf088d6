// Host side (test and start class path only): registers the car's vendor service stand-ins with Robolectric where Android would bind or look them up.
package com.evvelin.xcertplay.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.ecarx.dim_interaction.server.DiServer
import com.nforetek.bt.aidl.UiCommand
import com.nforetek.bt.aidl.UiCommandService
import ecarx.xsf.mediacenter.MediaCenterService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object VendorServices {
    class Installed(
        val mediaCenter: MediaCenterService,
        val cluster: DiServer,
        val bluetooth: UiCommandService
    )

    private const val MEDIA_ACTION = "ecarx.xsf.MEDIA_CENTER_SERVICE"
    private val MEDIA = ComponentName("ecarx.xsf.mediacenter", "ecarx.xsf.mediacenter.MediaCenterService")
    private val CLUSTER = ComponentName("com.ecarx.dim_interaction", "com.ecarx.dim_interaction.server.DiServer")
    private const val BLUETOOTH = "ecarx_btuiservice"

    /**
     * The media centre is bound by the SDK with its action and package, the cluster by component
     * with the app's DIM_NAVIGATION action, and the Bluetooth service is a named system service.
     */
    fun install(application: Application): Installed {
        val installed = Installed(MediaCenterService(), DiServer(), UiCommandService())
        val host = shadowOf(application)
        host.setComponentNameAndServiceForBindServiceForIntent(
            Intent(MEDIA_ACTION).setPackage(MEDIA.packageName), MEDIA, installed.mediaCenter
        )
        host.setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(CLUSTER).setAction("${application.packageName}.DIM_NAVIGATION"),
            CLUSTER,
            installed.cluster
        )
        ShadowServiceManager.setServiceAvailability(BLUETOOTH, true)
        ShadowServiceManager.addBinderService(BLUETOOTH, UiCommand::class.java, installed.bluetooth)
        return installed
    }

    /**
     * A car without these services: binds to them are refused, unbinding them calls nothing back
     * and the system service is missing, as Android answers (Robolectric would otherwise connect
     * any bind with a null binder, and report a disconnect without a name at unbind).
     */
    fun absent(application: Application) {
        val host = shadowOf(application)
        host.setUnbindServiceCallsOnServiceDisconnected(false)
        host.declareActionUnbindable(MEDIA_ACTION)
        host.declareComponentUnbindable(CLUSTER)
        ShadowServiceManager.setServiceAvailability(BLUETOOTH, false)
    }
}
