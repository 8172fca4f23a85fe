// Stand-in for Braze's BrazeConfig (com.braze, not served; a messaging service): the key and endpoint it is given.
package com.braze.configuration

class BrazeConfig private constructor(val apiKey: String?, val customEndpoint: String?) {
    class Builder {
        private var apiKey: String? = null
        private var endpoint: String? = null
        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun setCustomEndpoint(endpoint: String) = apply { this.endpoint = endpoint }
        fun build() = BrazeConfig(apiKey, endpoint)
    }
}
