package com.example.vistaplayer

import org.json.JSONObject

/**
 * Answers of ProvisioningManager: the full backend response when the device is provisioned, not
 * provisioned, or the error that stopped the query.
 */
interface ProvisioningCallback {
    fun onProvisioned(data: JSONObject)
    fun onNotProvisioned()
    fun onError(e: Exception)
}
