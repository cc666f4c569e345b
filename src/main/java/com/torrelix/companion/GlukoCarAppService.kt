package com.torrelix.companion

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * Main CarAppService to bind and host Android Auto sessions.
 */
class GlukoCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any car host. Other builds accept only the hosts in the
        // library's sample allowlist.
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Allow all hosts on debuggable builds
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Validate against the allowlisted hosts
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        // Each call returns a new session.
        return GlukoCarSession()
    }
}
