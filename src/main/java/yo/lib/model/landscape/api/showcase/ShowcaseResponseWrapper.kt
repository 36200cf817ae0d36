/*
 * Holds a showcase response's raw JSON text alongside its parsed ServerShowcaseInfo.
 */
package yo.lib.model.landscape.api.showcase

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo

data class ShowcaseResponseWrapper(
    val json: String,
    val serverShowcase: ServerShowcaseInfo
)
