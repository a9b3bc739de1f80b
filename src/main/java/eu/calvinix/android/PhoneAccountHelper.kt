/*
 * Builds a self-managed-free call-provider phone account that routes calls to
 * MtxVoipConnectionService and registers it with the system TelecomManager, using the app's
 * display name as the handle id and label.
 */
package eu.calvinix.android

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

object PhoneAccountHelper {
    fun registerPhoneAccount(context: Context) {
        val telecomManager = context.getSystemService(TelecomManager::class.java)
        val phoneAccount = getPhoneAccount(context)
        telecomManager.registerPhoneAccount(phoneAccount)
    }

    fun getPhoneAccount(context: Context): PhoneAccount {
        val componentName = ComponentName(context, MtxVoipConnectionService::class.java)

        // The handle id is the app name, so a different label yields a different handle and thus a
        // separate registered account.
        return PhoneAccount.builder(
            PhoneAccountHandle(componentName, getApplicationName(context)),
            getApplicationName(context),
        ).setCapabilities(
            PhoneAccount.CAPABILITY_CALL_PROVIDER
        ).build()
    }

    fun getApplicationName(appContext: Context): String {
        val applicationInfo: ApplicationInfo = appContext.getApplicationInfo()
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the app has no label resource, so the literal nonLocalizedLabel is
        // used instead.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else appContext.getString(stringId)
    }
}
