// Stand-in for the store server the SDK talks to at FinStoreConfig.apiServer, which is not part of
// this project: a small HTTP server on 127.0.0.1 that serves the store endpoints the SDK's client
// calls (under /api/v1/mop/) from the sample data in stubs/storeserver/data. At start it packs the
// sample applet (whole, and split into its main package and sub-packages) and each framework
// version into zips with the passwords the SDK opens them with, and hashes them. It checks the
// SDK key and the request signature of every call, answers unknown applets and bad signatures
// with the store's error bodies, and always refuses the licence configuration.
// writeOfflineBundles packs the same data as the offline bundles the SDK's offline start installs.
//
// Run alone: java -cp <classes and deps> storeserver.StoreServer [-Dstore.port=8000]
// [-Dstore.data=stubs/storeserver/data]
package storeserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.bouncycastle.crypto.digests.MD5Digest
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class StoreServer(
    private val port: Int = System.getProperty("store.port", "8000").toInt(),
    private val dataDir: File = File(System.getProperty("store.data", "stubs/storeserver/data"))
) {

    /** One packed file the server offers for download, with its MD5. */
    private class Archive(val file: File, val md5: String)

    /** An applet of the sample data, with its packed archives. */
    private class Applet(
        val appId: String,
        val props: Properties,
        val whole: Archive,
        /** Package name ("__APP__" for the main package) to its pages and archive. */
        val packages: Map<String, Pair<List<String>, Archive>>,
        /** Package name to the scripts it holds, paths relative to the applet. */
        val links: Map<String, List<String>>
    )

    private class Framework(val version: String, val sequence: Int, val archive: Archive)

    private val gson = Gson()
    private var server: HttpServer? = null
    private lateinit var workDir: File
    private lateinit var keys: Properties
    private val applets = HashMap<String, Applet>()
    private val frameworks = ArrayList<Framework>()
    /** Favourites by user id: applet id to the time (ms) it was added, in adding order. */
    private val favorites = HashMap<String, LinkedHashMap<String, Long>>()
    /** Short links by code, to the long URL each redirects to. */
    private val shortLinks = HashMap<String, String>()
    /** Net-disk uploads in progress by originId: the slices received so far. */
    private val uploads = HashMap<String, Array<ByteArray?>>()
    /** The events of every private APM report received, in the order they came. */
    val reportedEvents: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())

    /** The port the server listens on; with port 0 a free one is chosen at [start]. */
    val boundPort: Int get() = server!!.address.port

    /** Packs the sample data and starts serving; returns the port. */
    fun start(): Int {
        workDir = Files.createTempDirectory("store-server").toFile()
        keys = loadProperties(File(dataDir, "keys.properties"))
        packFrameworks()
        packApplets()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                sendError(exchange, 500, "SERVER_ERROR", e.toString())
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return boundPort
    }

    fun stop() {
        server?.stop(0)
        server = null
        workDir.deleteRecursively()
    }

    private fun packFrameworks() {
        val dirs = File(dataDir, "framework").listFiles { f -> f.isDirectory }.orEmpty()
            .sortedWith { a, b -> compareVersions(a.name, b.name) }
        dirs.forEachIndexed { index, dir ->
            val zip = File(workDir, "framework/framework-${dir.name}.zip")
            pack(zip, dir, dir.walkTopDown().filter { it.isFile }.toList(), "miniprogram${dir.name}")
            frameworks.add(Framework(dir.name, index + 1, Archive(zip, md5(zip))))
        }
    }

    private fun packApplets() {
        File(dataDir, "applets").listFiles { f -> f.isDirectory }.orEmpty().forEach { dir ->
            val appId = dir.name
            val password = zipPassword(appId)
            val files = dir.walkTopDown()
                .filter { it.isFile && it.name != "applet.properties" }
                .toList()
            val whole = File(workDir, "applets/$appId/$appId.zip")
            pack(whole, dir, files, password)

            val config = JsonParser.parseString(File(dir, "app-config.json").readText()).asJsonObject
            val subPackages = LinkedHashMap<String, Pair<List<String>, Archive>>()
            val subRoots = ArrayList<String>()
            // Each package's scripts, which the SDK injects into the service when it loads it.
            val links = HashMap<String, List<String>>()
            config.getAsJsonArray("subPackages")?.forEach { element ->
                val sub = element.asJsonObject
                val root = sub.get("root").asString.trim('/')
                subRoots.add(root)
                val zip = File(workDir, "applets/$appId/packages/$root.zip")
                val subFiles = files.filter { it.relativeTo(dir).invariantSeparatorsPath.startsWith("$root/") }
                pack(zip, dir, subFiles, password)
                links[root] = scripts(dir, subFiles)
                val pages = sub.getAsJsonArray("pages")?.map { "$root/${it.asString}" }.orEmpty()
                subPackages[root] = pages to Archive(zip, md5(zip))
            }
            // The main package comes first, then the sub-packages.
            val packages = LinkedHashMap<String, Pair<List<String>, Archive>>()
            if (subRoots.isNotEmpty()) {
                val zip = File(workDir, "applets/$appId/packages/$MAIN_PACKAGE.zip")
                val mainFiles = files.filter { file ->
                    val path = file.relativeTo(dir).invariantSeparatorsPath
                    subRoots.none { path.startsWith("$it/") }
                }
                pack(zip, dir, mainFiles, password)
                links[MAIN_PACKAGE] = scripts(dir, mainFiles)
                val pages = config.getAsJsonArray("pages")?.map { it.asString }.orEmpty()
                packages[MAIN_PACKAGE] = pages to Archive(zip, md5(zip))
                packages.putAll(subPackages)
            }
            applets[appId] = Applet(appId, loadProperties(File(dir, "applet.properties")),
                Archive(whole, md5(whole)), packages, links)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val longUrl = shortLinks[path.removePrefix(SHORT_LINK_PREFIX)]
        if (path.startsWith(SHORT_LINK_PREFIX) && longUrl != null) {
            exchange.responseHeaders.add("Location", longUrl)
            exchange.sendResponseHeaders(302, -1)
            return
        }
        if (!path.startsWith(API_PREFIX)) {
            sendError(exchange, 404, "NOT_FOUND", "No such path: $path")
            return
        }
        val route = path.removePrefix(API_PREFIX)
        val sdkKey = exchange.requestHeaders.getFirst("mop-sdk-key").orEmpty()
        val secret = keys.getProperty(sdkKey)
        if (secret == null) {
            sendError(exchange, 403, "SDK_KEY_INVALID", "Unknown SDK key: $sdkKey")
            return
        }
        val cryptType = exchange.requestHeaders.getFirst("mop-encryption-type")
        val method = exchange.requestMethod
        val segments = route.split('/')
        when {
            method == "GET" && route.startsWith("runtime/files/") -> serveFile(exchange, route)
            method == "GET" && route == "runtime/control/config-info" -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    sendError(exchange, 403, "LICENSE_REFUSED", "This store server grants no licence configuration")
                }
            }
            method == "GET" && route == "runtime/latest-basic-pack" -> {
                if (checkQuerySign(exchange, secret, cryptType)) latestFramework(exchange)
            }
            method == "GET" && segments.size == 4 && segments[0] == "runtime" && segments[1] == "app" -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    val applet = findApplet(exchange, segments[2]) ?: return
                    if (segments[3] != applet.props.getProperty("sequence")) {
                        sendError(exchange, 404, "APP_VERSION_NOT_FOUND",
                            "Applet ${applet.appId} has no version ${segments[3]}")
                    } else {
                        sendData(exchange, storeApp(baseUrl(exchange), applet))
                    }
                }
            }
            method == "GET" && route == "runtime/qrcode/app" -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    // The code's text carries the applet (appId or codeId) and the start page as
                    // a query: "…?appId=demo-applet&path=pages/logs/logs&query=a%3D1".
                    val code = parseQuery(parseQuery(exchange.requestURI.rawQuery)["qrcode"]?.substringAfter('?', ""))
                    val id = code["appId"] ?: code["codeId"].orEmpty()
                    val applet = findAppletByCode(exchange, id) ?: return
                    sendData(exchange, mapOf("appId" to applet.appId, "path" to code["path"], "query" to code["query"]))
                }
            }
            method == "POST" && route == "runtime/build/app-info" -> {
                // Development, trial and temporary starts ask by code id (sdkAppId).
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "apiUrl", "appState", "sdkAppId", "timestamp", "uuid")) {
                    val id = body.get("sdkAppId")?.asString.orEmpty()
                    val applet = findAppletByCode(exchange, id) ?: return
                    sendData(exchange, storeApp(baseUrl(exchange), applet))
                }
            }
            method == "POST" && route == "runtime/app/version/info" -> {
                // Answered only in the encrypted form, with the request's uuid inside.
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "appId", "appVersion", "timestamp", "userId", "uuid")) {
                    val applet = findApplet(exchange, body.get("appId")?.asString.orEmpty()) ?: return
                    if (body.get("appVersion")?.asString != applet.props.getProperty("sequence")) {
                        sendError(exchange, 404, "APP_VERSION_NOT_FOUND", "Applet ${applet.appId} has no version ${body.get("appVersion")}")
                    } else {
                        val content = mapOf("uuid" to body.get("uuid")?.asString, "data" to storeApp(baseUrl(exchange), applet))
                        sendData(exchange, mapOf("encryptData" to encrypt(secret, gson.toJson(content))))
                    }
                }
            }
            method == "GET" && route == "runtime/search/app" -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    // Applets whose id, name or description holds the text, ignoring case.
                    val text = parseQuery(exchange.requestURI.rawQuery)["searchText"].orEmpty()
                    val found = applets.values.sortedBy { it.appId }.filter { applet ->
                        listOf(applet.appId, applet.props.getProperty("name"), applet.props.getProperty("description"))
                            .any { it.orEmpty().contains(text, ignoreCase = true) }
                    }
                    sendData(exchange, mapOf("total" to found.size, "list" to found.map {
                        mapOf("appId" to it.appId, "appName" to it.props.getProperty("name"), "logo" to "",
                            "desc" to it.props.getProperty("description"), "organName" to it.props.getProperty("groupId"))
                    }))
                }
            }
            method == "GET" && segments.size == 5 && route.startsWith("runtime/privacy/setting/get/") -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    val applet = findApplet(exchange, segments[4]) ?: return
                    val props = applet.props
                    val types = listOf("userMes", "locationMes", "photoAlbum", "addressBook", "camera", "microphone", "bluetooth")
                    sendData(exchange, mapOf("appId" to applet.appId, "customDocName" to props.getProperty("privacy.docName"),
                        "customDocUrl" to props.getProperty("privacy.docUrl"),
                        "userMessageType" to types.associateWith { props.getProperty("privacy.$it") }))
                }
            }
            method == "GET" && segments.size == 5 && route.startsWith("runtime/privacy/doc/get/") -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    val applet = findApplet(exchange, segments[4]) ?: return
                    sendData(exchange, mapOf("htmlStr" to applet.props.getProperty("privacy.doc")))
                }
            }
            method == "POST" && route == "runtime/domain/crt" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "organId", "timestamp", "uuid")) {
                    sendData(exchange, domainCrts(body.get("organId")?.asString.orEmpty(), body.getAsJsonObject("domains")))
                }
            }
            method == "POST" && route == "runtime/gray-release/app" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "appId", "timestamp", "uuid")) {
                    val applet = findApplet(exchange, body.get("appId")?.asString.orEmpty()) ?: return
                    sendData(exchange, storeApp(baseUrl(exchange), applet))
                }
            }
            method == "POST" && route == "runtime/gray-release/batch/app" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "timestamp", "uuid")) {
                    // Unknown applets are left out of the list.
                    val found = body.getAsJsonArray("appList")?.mapNotNull { item ->
                        applets[item.asJsonObject.get("appId")?.asString]
                    }.orEmpty()
                    sendData(exchange, mapOf("succDataList" to found.map { storeApp(baseUrl(exchange), it) }))
                }
            }
            method == "GET" && route == "finclip-app-ext-svr/favorite/state" -> {
                if (checkQuerySign(exchange, secret, cryptType)) {
                    val query = parseQuery(exchange.requestURI.rawQuery)
                    val isFavorite = favorites[query["currentUserId"]]?.containsKey(query["appId"]) == true
                    sendData(exchange, mapOf("isFavorite" to isFavorite))
                }
            }
            method == "GET" && route == "finclip-app-ext-svr/favorite/list" -> {
                // Signed over these fields in this order, absent paging values as "null".
                val query = parseQuery(exchange.requestURI.rawQuery)
                val pairs = listOf("currentUserId", "pageNo", "pageSize", "timestamp", "uuid")
                    .map { "$it=${query[it] ?: "null"}" }
                if (checkSign(exchange, query["sign"], secret, cryptType, pairs)) {
                    val userId = query["currentUserId"].orEmpty()
                    val all = favorites[userId].orEmpty().entries.toList()
                    val pageSize = query["pageSize"]?.toIntOrNull() ?: all.size.coerceAtLeast(1)
                    val pageNo = query["pageNo"]?.toIntOrNull() ?: 1
                    val page = all.drop((pageNo - 1).coerceAtLeast(0) * pageSize).take(pageSize)
                    sendData(exchange, mapOf("apiServer" to baseUrl(exchange), "total" to all.size,
                        "list" to page.map { (appId, time) ->
                            mapOf("currentUserId" to userId, "appId" to appId,
                                "name" to applets[appId]?.props?.getProperty("name").orEmpty(),
                                "logo" to "", "create_time" to time)
                        }))
                }
            }
            method == "POST" && (route == "finclip-app-ext-svr/favorite/add" || route == "finclip-app-ext-svr/favorite/del") -> {
                val body = readBody(exchange)
                val userId = body.get("currentUserId")?.asString.orEmpty()
                val applet = findApplet(exchange, body.get("appId")?.asString.orEmpty()) ?: return
                val list = favorites.getOrPut(userId) { LinkedHashMap() }
                if (route.endsWith("add")) list.putIfAbsent(applet.appId, System.currentTimeMillis())
                else list.remove(applet.appId)
                sendData(exchange, emptyMap<String, Any>())
            }
            method == "POST" && route == "runtime/manage/app-list" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "appId", "timestamp", "uuid")) {
                    val list = applets.values.sortedBy { it.appId }.map { manageInfo(it) }
                    sendData(exchange, mapOf("list" to list, "total" to list.size))
                }
            }
            method == "POST" && route == "runtime/manage/ver-list" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "appId", "timestamp", "uuid")) {
                    val applet = findApplet(exchange, body.get("appId")?.asString.orEmpty()) ?: return
                    sendData(exchange, mapOf("list" to listOf(manageInfo(applet)), "total" to 1))
                }
            }
            method == "POST" && route == "open-api/app/short-chain/generate" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "lUrl", "timestamp", "uuid")) {
                    val code = Integer.toHexString(body.get("lUrl").asString.hashCode())
                    shortLinks[code] = body.get("lUrl").asString
                    sendData(exchange, mapOf("sUrl" to SHORT_LINK_PREFIX + code))
                }
            }
            method == "GET" && route == "runtime/data-report/config" -> {
                // Applet starts are reported as soon as one is recorded.
                if (checkQuerySign(exchange, secret, cryptType)) {
                    sendData(exchange, mapOf("reportable" to true, "reportCountThreshold" to 1, "reportInterval" to 43200,
                        "reportMsgSizeThreshold" to 10, "reportMsgTypes" to listOf("applet_start")))
                }
            }
            method == "POST" && route == "runtime/data-report/apm/private" -> {
                val body = readBody(exchange)
                if (checkBodySign(exchange, body, secret, cryptType, "timestamp", "uuid")) {
                    body.getAsJsonArray("events").forEach { reportedEvents.add(it.asJsonObject) }
                    sendData(exchange, emptyMap<String, Any>())
                }
            }
            method == "POST" && route == "runtime/app/file/upload" -> {
                if (checkQuerySign(exchange, secret, cryptType)) upload(exchange)
            }
            else -> sendError(exchange, 404, "NOT_FOUND", "No such endpoint: $method $route")
        }
    }

    /**
     * The domain certificates of organisation organId (data/domain-crts.json), each encoded and
     * the list then encoded again with the licence service's SM4 content cipher, as the SDK decodes
     * them; a domain the client holds that the store does not know comes back with a blank
     * certificate, which removes it.
     */
    private fun domainCrts(organId: String, held: JsonObject?): String {
        val file = File(dataDir, "domain-crts.json")
        val known = if (file.isFile) JsonParser.parseString(file.readText()).asJsonObject.getAsJsonObject(organId) else null
        val cipher = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val domains = known?.entrySet().orEmpty().map { (domain, crt) ->
            mapOf("domain" to domain, "crt" to crt.asString.let { cipher.encodeSMContent(it, it.length) }, "expired" to false)
        } + held?.keySet().orEmpty().filter { known?.has(it) != true }.map { mapOf("domain" to it, "crt" to "", "expired" to false) }
        val json = gson.toJson(mapOf("domains" to domains))
        return cipher.encodeSMContent(json, json.length)
    }

    /** An applet as the manage lists show it. */
    private fun manageInfo(applet: Applet): Map<String, Any?> = mapOf(
        "appId" to applet.appId, "name" to applet.props.getProperty("name"),
        "version" to applet.props.getProperty("version"),
        "sequence" to applet.props.getProperty("sequence").toInt(),
        "description" to applet.props.getProperty("description")
    )

    /**
     * Keeps slice index (1-based) of fileCount of upload originId, the multipart "file" part; with
     * the last one in, joins them into a file served under runtime/files/netdisk/ and answers its
     * path.
     */
    private fun upload(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        val count = query["fileCount"]?.toIntOrNull() ?: 0
        val index = query["index"]?.toIntOrNull() ?: 0
        val originId = query["originId"].orEmpty()
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.ISO_8859_1)
        val part = body.split("--$boundary").firstOrNull { it.contains("name=\"file\"") }
        if (count < 1 || index !in 1..count || originId.isEmpty() || boundary.isEmpty() || part == null) {
            sendError(exchange, 400, "BAD_REQUEST", "Bad upload slice")
            return
        }
        val fileName = part.substringAfter("filename=\"").substringBefore('"').substringAfterLast('/')
        val slices = uploads.getOrPut(originId) { arrayOfNulls(count) }
        slices[index - 1] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        var path = ""
        if (slices.all { it != null }) {
            uploads.remove(originId)
            val file = File(workDir, "netdisk/$originId/$fileName")
            file.parentFile.mkdirs()
            file.outputStream().use { out -> slices.forEach { out.write(it!!) } }
            path = API_PREFIX + "runtime/files/" + file.relativeTo(workDir).invariantSeparatorsPath
        }
        sendData(exchange, mapOf("originId" to originId, "path" to path))
    }

    private fun findApplet(exchange: HttpExchange, appId: String): Applet? {
        val applet = applets[appId]
        if (applet == null) {
            sendError(exchange, 404, "APP_NOT_FOUND", "Applet $appId does not exist")
        }
        return applet
    }

    /** [findApplet] by the applet's codeId, or by its appId where no applet has that code. */
    private fun findAppletByCode(exchange: HttpExchange, id: String): Applet? =
        findApplet(exchange, applets.values.firstOrNull { it.props.getProperty("codeId") == id }?.appId ?: id)

    /**
     * The FinStoreApp JSON of an applet, with its file URLs under host (empty for none); the
     * framework version is left to the SDK to fetch.
     */
    private fun storeApp(host: String, applet: Applet): Map<String, Any?> {
        val base = host + API_PREFIX + "runtime/files/applets/${applet.appId}/"
        val props = applet.props
        return mapOf(
            "appId" to applet.appId,
            "codeId" to props.getProperty("codeId"),
            "name" to props.getProperty("name"),
            "description" to props.getProperty("description"),
            "version" to props.getProperty("version"),
            "sequence" to props.getProperty("sequence").toInt(),
            "groupId" to props.getProperty("groupId"),
            "appRuntimeDomain" to runtimeDomain(props),
            "url" to base + applet.whole.file.name,
            "fileMd5" to applet.whole.md5,
            "isNeedCrt" to (props.getProperty("needCrt") == "true"),
            "privacySettingType" to (props.getProperty("privacySettingType")?.toInt() ?: 0),
            "packages" to applet.packages.map { (name, entry) ->
                mapOf(
                    "name" to name,
                    "pages" to entry.first,
                    "independent" to false,
                    "filename" to entry.second.file.name,
                    "fileUrl" to base + "packages/" + entry.second.file.name,
                    "fileMd5" to entry.second.md5,
                    "links" to applet.links[name].orEmpty()
                )
            }.takeIf { it.isNotEmpty() }
        )
    }

    /** The applet's domain lists (AppRuntimeDomain) from its domain.* properties, comma-separated prefixes. */
    private fun runtimeDomain(props: Properties): Map<String, Any> {
        fun list(key: String) = props.getProperty("domain.$key").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return mapOf(
            "service" to listOf("request", "download", "upload", "socket").associateWith { list("service.$it") },
            "business" to mapOf("domains" to list("business")),
            "whitelist" to mapOf("domains" to list("whitelist")),
            "blacklist" to mapOf("domains" to list("blacklist")))
    }

    private fun latestFramework(exchange: HttpExchange) {
        val latest = frameworks.lastOrNull()
        if (latest == null) {
            sendError(exchange, 404, "FRAMEWORK_NOT_FOUND", "No framework available")
            return
        }
        sendData(exchange, frameworkInfo(latest))
    }

    /** The FrameworkInfo JSON of a framework version. */
    private fun frameworkInfo(framework: Framework): Map<String, Any?> = mapOf(
        "version" to framework.version,
        "downUrl" to API_PREFIX + "runtime/files/framework/" + framework.archive.file.name,
        "downMd5" to framework.archive.md5,
        "sequence" to framework.sequence
    )

    /**
     * Writes into dir the offline bundles of the latest framework and of applet appId, as
     * startApplet's setOfflineParams takes them, and returns them (framework, applet); call after
     * [start]. Each is a zip with the password of id "framework" or appId, holding the store's
     * reply (framework.json, miniprogram.json) beside the packed archive (framework.zip, and
     * miniprogram.zip: the package zips, or the whole applet as app.zip when it has no packages).
     */
    fun writeOfflineBundles(dir: File, appId: String): Pair<File, File> {
        val framework = frameworks.last()
        val applet = applets.getValue(appId)
        val stage = File(workDir, "offline/$appId").apply { deleteRecursively() }
        val frameworkJson = File(stage, "framework/framework.json")
        frameworkJson.parentFile.mkdirs()
        frameworkJson.writeText(gson.toJson(mapOf("data" to frameworkInfo(framework), "errcode" to "OK", "error" to "")))
        val frameworkZip = framework.archive.file.copyTo(File(stage, "framework/framework.zip"))
        val frameworkBundle = File(dir, "framework-${framework.version}.zip")
        pack(frameworkBundle, frameworkJson.parentFile, listOf(frameworkJson, frameworkZip), zipPassword("framework"))

        val archives = applet.packages.values.map { it.second.file }
            .ifEmpty { listOf(applet.whole.file.copyTo(File(stage, "whole/app.zip"))) }
        val inner = File(stage, "applet/miniprogram.zip")
        pack(inner, archives.first().parentFile, archives, null)
        val appletJson = File(stage, "applet/miniprogram.json")
        appletJson.writeText(gson.toJson(mapOf("data" to storeApp("", applet), "errcode" to "OK", "error" to "")))
        val appletBundle = File(dir, "$appId.zip")
        pack(appletBundle, inner.parentFile, listOf(appletJson, inner), zipPassword(appId))
        return frameworkBundle to appletBundle
    }

    private fun serveFile(exchange: HttpExchange, route: String) {
        val file = File(workDir, route.removePrefix("runtime/files/"))
        if (!file.canonicalPath.startsWith(workDir.canonicalPath + File.separator) || !file.isFile) {
            sendError(exchange, 404, "FILE_NOT_FOUND", "No such file: $route")
            return
        }
        exchange.responseHeaders.add("Content-Type", "application/zip")
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    /** Checks the sign query against all other query values, joined by ascending key. */
    private fun checkQuerySign(exchange: HttpExchange, secret: String, cryptType: String?): Boolean {
        val query = parseQuery(exchange.requestURI.rawQuery)
        val pairs = query.filterKeys { it != "sign" }.toSortedMap().map { (k, v) -> "$k=$v" }
        return checkSign(exchange, query["sign"], secret, cryptType, pairs)
    }

    /** Checks the body's sign against the named body fields, in the order given. */
    private fun checkBodySign(
        exchange: HttpExchange, body: JsonObject, secret: String, cryptType: String?, vararg fields: String
    ): Boolean {
        val pairs = fields.map { name ->
            val value = body.get(name)
            "$name=" + if (value == null || value.isJsonNull) "" else value.asString
        }
        return checkSign(exchange, body.get("sign")?.asString, secret, cryptType, pairs)
    }

    private fun checkSign(
        exchange: HttpExchange, sign: String?, secret: String, cryptType: String?, pairs: List<String>
    ): Boolean {
        if (sign.isNullOrEmpty() || sign != hmac(secret, cryptType, pairs.joinToString("&"))) {
            sendError(exchange, 401, "SIGN_INVALID", "Request signature check failed")
            return false
        }
        return true
    }

    private fun readBody(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return JsonParser.parseString(text.ifBlank { "{}" }).asJsonObject
    }

    private fun sendData(exchange: HttpExchange, data: Any) {
        send(exchange, 200, mapOf("data" to data, "errcode" to "OK", "error" to ""))
    }

    /** The store's error body, which the SDK reads with getResponseError. */
    private fun sendError(exchange: HttpExchange, status: Int, errcode: String, error: String) {
        send(exchange, status, mapOf("errcode" to errcode, "error" to error))
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun baseUrl(exchange: HttpExchange): String =
        "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$boundPort")

    companion object {

        private const val API_PREFIX = "/api/v1/mop/"

        private const val MAIN_PACKAGE = "__APP__"

        /** Where the short links the server makes live, outside the API. */
        private const val SHORT_LINK_PREFIX = "/s/"

        /** The password the SDK opens applet zips with: "miniprogram" + id, URL-encoded. */
        fun zipPassword(id: String): String = URLEncoder.encode("miniprogram$id", "UTF-8")

        /** HMAC of the joined pairs under the SDK secret: SM3 for crypt type "SM", MD5 otherwise. */
        fun hmac(secret: String, cryptType: String?, content: String): String {
            val mac = HMac(if (cryptType == "SM") SM3Digest() else MD5Digest())
            mac.init(KeyParameter(secret.toByteArray(Charsets.UTF_8)))
            val bytes = content.toByteArray(Charsets.UTF_8)
            mac.update(bytes, 0, bytes.size)
            val out = ByteArray(mac.macSize).also { mac.doFinal(it, 0) }
            return out.joinToString("") { "%02x".format(it) }
        }

        /** The store's encrypted data: AES (ECB, PKCS#5) under the MD5 of the SDK secret, Base64. */
        fun encrypt(secret: String, content: String): String {
            val key = MessageDigest.getInstance("MD5").digest(secret.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.toByteArray(Charsets.UTF_8)))
        }

        fun md5(file: File): String {
            val digest = MessageDigest.getInstance("MD5").digest(file.readBytes())
            return digest.joinToString("") { "%02x".format(it) }
        }

        private fun scripts(root: File, files: List<File>): List<String> =
            files.map { it.relativeTo(root).invariantSeparatorsPath }.filter { it.endsWith(".js") }

        /** Zips files under their paths relative to root, AES-encrypted unless password is null. */
        private fun pack(zip: File, root: File, files: List<File>, password: String?) {
            zip.parentFile.mkdirs()
            ZipFile(zip, password?.toCharArray()).use { archive ->
                files.sortedBy { it.relativeTo(root).invariantSeparatorsPath }.forEach { file ->
                    val params = ZipParameters().apply {
                        fileNameInZip = file.relativeTo(root).invariantSeparatorsPath
                        isEncryptFiles = password != null
                        encryptionMethod = EncryptionMethod.AES
                        aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                    }
                    file.inputStream().use { archive.addStream(it, params) }
                }
            }
        }

        private fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            return rawQuery.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
        }

        private fun loadProperties(file: File): Properties =
            Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }

        private fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StoreServer()
            val port = server.start()
            println("store server: listening on http://127.0.0.1:$port, data ${server.dataDir.absolutePath}")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        }
    }
}
