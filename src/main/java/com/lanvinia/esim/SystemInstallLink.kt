/*
 * Checks an eSIM activation string of the form LPA:1$server$… and wraps it, URL-encoded, into an
 * Android provisioning link; each failed check throws IllegalArgumentException.
 */
package com.lanvinia.esim

import java.net.URLEncoder

fun systemInstallLink(activation: String): String {
    require(
        activation.length <= 4096 &&
            activation.none { it.isWhitespace() || it.isISOControl() },
    ) { "安装信息格式不正确" }
    // Example: "LPA:1$host$CODE" gives three fields; field 2 or the optional numeric field 3 must
    // be non-empty.
    val fields = activation.split('$')
    require(fields.size >= 3 && fields[0] == "LPA:1") { "安装信息格式不正确" }
    require(fields[1].matches(Regex("[a-zA-Z0-9.-]+(?::[0-9]+)?"))) {
        "服务器地址无效"
    }
    val matchingId = fields.getOrNull(3).orEmpty()
    require(
        (fields[2].isNotEmpty() || matchingId.isNotEmpty()) &&
            (matchingId.isEmpty() || matchingId.matches(Regex("[0-9]+(?:\\.[0-9]+)+"))) &&
            (fields.getOrNull(4).orEmpty() in listOf("", "1")),
    ) { "安装信息格式不正确" }
    // Encoding turns '$' and ':' into percent escapes, so the whole string stays one query value.
    return "https://esimsetup.android.com/esim_qrcode_provisioning?carddata=" +
        URLEncoder.encode(activation, "UTF-8")
}
