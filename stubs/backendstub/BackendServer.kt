// Stand-in for the app's backend server, which can't be had here: a small HTTP server on this
// machine that keeps its state in memory, seeded from seed.json beside this file, and does the
// real work of every call the app makes (README: "Stand-ins"). Started in-process by the tests and
// the start command; `main` runs it alone.
package backendstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class BackendServer private constructor(private val http: HttpServer) {

    /** Base URL of the API, e.g. http://127.0.0.1:PORT/api/ */
    val apiUrl = "http://127.0.0.1:${http.address.port}/api/"
    private val fileUrl = "http://127.0.0.1:${http.address.port}/files/"

    /** What the server logged; the OTP codes stand here in place of the SMS. */
    val log = CopyOnWriteArrayList<String>()

    private val gson = GsonBuilder().serializeNulls().create()
    /** The server's data, as seeded from seed.json. */
    val seed: JsonObject = JsonParser().parse(
        BackendServer::class.java.getResourceAsStream("/backendstub/seed.json")!!.reader().readText()
    ).asJsonObject
    private val petugas = seed.getAsJsonArray("petugas").map { it.asJsonObject }
    private val kpm = seed.getAsJsonArray("kpm").map { it.asJsonObject }
    private val kecamatan = seed.getAsJsonArray("kecamatan").map { it.asJsonObject }
    private val chat = CopyOnWriteArrayList(seed.getAsJsonArray("chat").map { it.asJsonObject })
    private val tokens = ConcurrentHashMap<String, String>()
    private val otp = ConcurrentHashMap<String, Pair<String, String>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val kwitansi = CopyOnWriteArrayList<JsonObject>()
    private val dokumentasi = CopyOnWriteArrayList<JsonObject>()
    private val chatTerbaca = ConcurrentHashMap<String, Int>()
    private var nextId = 1

    private class Gagal(val code: Int, val body: Any) : Exception()

    private class Request(val exchange: HttpExchange, val path: String, val nippos: String?) {
        val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body: ByteArray = exchange.requestBody.readBytes()
        val parts: List<Multipart.Part> by lazy { Multipart.parse(exchange.requestHeaders.getFirst("Content-Type") ?: "", body) }
        val json: JsonObject by lazy { if (body.isEmpty()) JsonObject() else JsonParser().parse(String(body)).asJsonObject }
        private val multipart = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") == true
        fun field(name: String) = if (multipart) parts.firstOrNull { it.name == name && it.filename == null }?.text
            else json.get(name)?.takeIf { !it.isJsonNull }?.asString
        fun files(name: String) = parts.filter { it.name == name && it.filename != null }
    }

    init {
        seed.getAsJsonArray("chat").forEach { it.asJsonObject.addProperty("id", nextId++) }
        // The stand-in has no build of the app: it serves a placeholder file as the current APK
        files[seed.getAsJsonObject("versi")["apk_url"].asString.removePrefix("/files/")] = "BansosBekasi APK placeholder".toByteArray()
        http.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path
                val (code, body) = if (path.startsWith("/files/")) {
                    val bytes = files[path.removePrefix("/files/")]
                    if (bytes == null) 404 to "Not Found" else {
                        exchange.responseHeaders.add("Content-Type", "image/jpeg")
                        exchange.sendResponseHeaders(200, bytes.size.toLong())
                        exchange.responseBody.use { it.write(bytes) }
                        return@createContext
                    }
                } else handle(exchange, path.removePrefix("/api/"))
                val text = if (body is String) body else gson.toJson(body)
                val bytes = text.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                log.add("500 ${exchange.requestURI}: $e")
                exchange.sendResponseHeaders(500, -1)
                exchange.close()
            }
        }
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange, path: String): Pair<Int, Any> = try {
        val method = exchange.requestMethod
        val terbuka = path == "login" || path == "verify-otp" || path == "cek-versi"
        val nippos = if (terbuka) null else cekToken(exchange)
        val req = Request(exchange, path, nippos)
        when {
            method == "POST" && path == "login" -> login(req)
            method == "POST" && path == "verify-otp" -> verifyOtp(req)
            method == "GET" && path == "cek-versi" -> 200 to mapOf("status" to "success", "data" to versi())
            method == "POST" && path == "logout" -> {
                tokens.remove(tokenDari(exchange))
                ok("Logout berhasil")
            }
            method == "POST" && path == "face-verification" -> fotoWajah(req)
            method == "POST" && path == "profile" -> updateProfile(req)
            method == "GET" && path == "dashboard" -> dashboard(req)
            method == "GET" && path == "chat/unread" -> 200 to mapOf("status" to "success", "unread" to belumDibaca(req.nippos!!))
            method == "GET" && path == "chat" -> riwayatChat(req)
            method == "POST" && path == "chat" -> kirimChat(req)
            method == "POST" && path == "kpm/cek" -> cekKpm(req)
            method == "POST" && path == "transaksi" -> simpanTransaksi(req)
            method == "POST" && path == "kpm/lacak" -> lacakKpm(req)
            method == "GET" && path == "transaksi/riwayat" -> riwayatTransaksi(req)
            method == "POST" && path == "kwitansi/scan" -> scanKwitansi(req)
            method == "GET" && path == "kwitansi/laporan" -> laporanKwitansi(req)
            method == "GET" && path == "master/tahap" -> daftar(seed.getAsJsonArray("tahap").toList())
            method == "GET" && path == "master/provinsi" -> daftar(seed.getAsJsonArray("provinsi").toList())
            method == "POST" && path == "master/kabkota" ->
                daftar(seed.getAsJsonArray("kabkota").filter { it.asJsonObject["kode_prov"].asString == req.field("kode_prov") })
            method == "POST" && path == "master/kecamatan" -> daftar(kecamatan.filter { it["kode_kabkota"].asString == req.field("kode_kabkota") })
            method == "POST" && path == "dokumentasi" -> uploadDokumentasi(req)
            method == "GET" && path == "dokumentasi" -> daftar(dokumentasi.filter { it["nippos"].asString == nippos }.reversed())
            method == "DELETE" && path.startsWith("dokumentasi/") -> hapusDokumentasi(req)
            else -> 404 to error("Endpoint tidak ditemukan")
        }
    } catch (g: Gagal) {
        g.code to g.body
    }

    // --- helpers ---
    private fun error(message: String) = mapOf("status" to "error", "message" to message)
    private fun ok(message: String, vararg extra: Pair<String, Any?>) = 200 to mapOf("status" to "success", "message" to message, *extra)
    private fun gagal(code: Int, message: String): Nothing = throw Gagal(code, error(message))
    private fun daftar(data: List<Any>) = 200 to mapOf("status" to "success", "message" to "OK", "data" to data)
    private fun sekarang() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun str(o: JsonObject, key: String) = o.get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun petugasOf(nippos: String) = petugas.first { it["nippos"].asString == nippos }
    private fun kpmOf(nokpm: String?) = kpm.firstOrNull { it["nokpm"].asString == nokpm }
    private fun versi() = seed.getAsJsonObject("versi").deepCopy().apply { addProperty("apk_url", fileUrl + get("apk_url").asString.removePrefix("/files/")) }

    private fun tokenDari(exchange: HttpExchange) = (exchange.requestHeaders.getFirst("Authorization") ?: "").substringAfterLast("Bearer ").trim()

    private fun cekToken(exchange: HttpExchange): String =
        tokens[tokenDari(exchange)] ?: throw Gagal(401, mapOf("message" to "Unauthenticated."))

    private fun simpanFile(part: Multipart.Part): String {
        val name = "${UUID.randomUUID()}_${part.filename}"
        files[name] = part.bytes
        return fileUrl + name
    }

    private fun user(p: JsonObject) = linkedMapOf(
        "nippos" to str(p, "nippos"), "nama" to str(p, "nama"), "email" to str(p, "email"), "role" to str(p, "role"),
        "kode_kantor" to str(p, "kode_kantor"), "nama_kantor" to str(p, "nama_kantor"), "foto" to str(p, "foto"), "pin" to str(p, "pin")
    )

    private fun sesiBaru(p: JsonObject): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = p["nippos"].asString
        return mapOf("user" to user(p), "token" to token)
    }

    // --- autentikasi ---
    private fun login(req: Request): Pair<Int, Any> {
        val p = petugas.firstOrNull { it["nippos"].asString == req.field("nippos") && it["password"].asString == req.field("password") }
            ?: gagal(401, "NIPPOS atau Password salah.")
        val imei = req.field("imei") ?: ""
        if (str(p, "imei") != imei) {
            val kode = "%06d".format(Random.nextInt(1_000_000))
            otp[p["nippos"].asString] = kode to imei
            log.add("OTP ${p["nippos"].asString}: $kode")
            println("[backendstub] OTP untuk ${p["nippos"].asString}: $kode")
            return ok("Perangkat baru terdeteksi. Kode OTP telah dikirim.", "data" to mapOf("requires_otp" to true, "nippos" to p["nippos"].asString))
        }
        return ok("Login berhasil", "data" to sesiBaru(p))
    }

    private fun verifyOtp(req: Request): Pair<Int, Any> {
        val nippos = req.field("nippos") ?: ""
        val (kode, imei) = otp[nippos] ?: gagal(422, "Tidak ada permintaan OTP untuk NIPPOS ini.")
        if (kode != req.field("otp_code")) gagal(422, "Kode OTP salah atau kadaluarsa.")
        otp.remove(nippos)
        val p = petugasOf(nippos)
        p.addProperty("imei", imei)
        return ok("Verifikasi OTP berhasil", "data" to sesiBaru(p))
    }

    private fun fotoWajah(req: Request): Pair<Int, Any> {
        val foto = req.files("foto_wajah").firstOrNull() ?: gagal(422, "Foto wajah wajib diunggah.")
        val p = petugasOf(req.nippos!!)
        p.addProperty("foto", simpanFile(foto))
        return ok("Verifikasi wajah berhasil", "data" to mapOf("user" to user(p)))
    }

    private fun updateProfile(req: Request): Pair<Int, Any> {
        val p = petugasOf(req.nippos!!)
        val baru = req.field("new_password")
        if (baru != null) {
            if (req.field("old_password") != p["password"].asString) gagal(422, "Password lama salah.")
            if (baru != req.field("new_password_confirmation")) gagal(422, "Konfirmasi password tidak cocok.")
            if (baru.length < 6) gagal(422, "Password baru minimal 6 karakter.")
            p.addProperty("password", baru)
        }
        req.field("nama")?.takeIf { it.isNotBlank() }?.let { p.addProperty("nama", it) }
        req.files("foto").firstOrNull()?.let { p.addProperty("foto", simpanFile(it)) }
        return ok("Profil berhasil diperbarui", "user" to user(p))
    }

    // --- dashboard ---
    private fun dashboard(req: Request): Pair<Int, Any> {
        val bayar = kpm.filter { str(it, "petugas") == req.nippos && str(it, "tanggal_bayar") != null }
            .sortedBy { it["tanggal_bayar"].asString }
        val hariIni = LocalDate.now().toString()
        val today = bayar.filter { it["tanggal_bayar"].asString.startsWith(hariIni) }
        val trend = bayar.groupBy { it["tanggal_bayar"].asString.take(10) }.entries.toList().takeLast(7)
            .map { mapOf("tanggal" to it.key, "jumlah" to it.value.size) }
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val waktu = today.map { LocalDateTime.parse(it["tanggal_bayar"].asString, fmt) }
        val kecepatan = (1 until waktu.size).map {
            mapOf("kpm_ke" to it + 1, "selisih_menit" to ChronoUnit.SECONDS.between(waktu[it - 1], waktu[it]) / 60.0,
                "waktu" to waktu[it].toLocalTime().toString())
        }
        return 200 to mapOf("status" to "success", "data" to mapOf(
            "total_kpm_hari_ini" to today.size, "total_uang_hari_ini" to today.sumOf { it["besaruang"].asDouble },
            "trend_harian" to trend, "kecepatan_layanan" to kecepatan))
    }

    // --- chat ---
    private fun belumDibaca(nippos: String) =
        chat.count { it["nippos"].asString == nippos && it["sender_type"].asString == "admin" && it["id"].asInt > (chatTerbaca[nippos] ?: 0) }

    private fun riwayatChat(req: Request): Pair<Int, Any> {
        val milik = chat.filter { it["nippos"].asString == req.nippos }
        chatTerbaca[req.nippos!!] = milik.maxOfOrNull { it["id"].asInt } ?: 0
        return daftar(milik.map { mapOf("sender_type" to str(it, "sender_type"), "message" to str(it, "message"),
            "tanggal" to str(it, "tanggal"), "waktu" to str(it, "waktu"), "attachment" to str(it, "attachment")) })
    }

    private fun kirimChat(req: Request): Pair<Int, Any> {
        val pesan = req.field("message")?.takeIf { it.isNotBlank() }
        val lampiran = req.files("attachment").firstOrNull()?.let { simpanFile(it) }
        if (pesan == null && lampiran == null) gagal(422, "Pesan atau lampiran wajib diisi.")
        val now = LocalDateTime.now()
        chat.add(JsonObject().apply {
            addProperty("id", nextId++); addProperty("nippos", req.nippos); addProperty("sender_type", "petugas")
            addProperty("message", pesan); addProperty("attachment", lampiran)
            addProperty("tanggal", now.toLocalDate().toString()); addProperty("waktu", now.format(DateTimeFormatter.ofPattern("HH:mm")))
        })
        return ok("Pesan terkirim")
    }

    // --- penyaluran ---
    private fun kpmYangBisaDibayar(nokpm: String?): JsonObject {
        val k = kpmOf(nokpm) ?: gagal(404, "Nomor KPM $nokpm tidak ditemukan.")
        if (k["status"].asString == "terbayar") gagal(422, "KPM $nokpm sudah dibayarkan pada ${k["tanggal_bayar"].asString}.")
        return k
    }

    private fun cekKpm(req: Request): Pair<Int, Any> {
        val k = kpmYangBisaDibayar(req.field("nokpm"))
        val data = listOf("nokpm", "nik", "nama", "alamat", "rt", "rw", "kode_kec", "nama_kec", "kode_kel", "nama_kel", "logo_mitra", "logo_perusahaan")
            .associateWith { str(k, it) } + ("besaruang" to k["besaruang"].asInt)
        return ok("KPM valid dan belum dibayarkan", "data" to data)
    }

    private fun simpanTransaksi(req: Request): Pair<Int, Any> {
        val k = kpmYangBisaDibayar(req.field("nokpm"))
        val fotoKpm = req.files("fotokpm").firstOrNull() ?: gagal(422, "Foto KPM wajib dilampirkan.")
        val fotoKtp = req.files("fotoktp").firstOrNull() ?: gagal(422, "Foto KTP wajib dilampirkan.")
        val waktu = sekarang()
        k.addProperty("status", "terbayar")
        k.addProperty("tanggal_bayar", waktu)
        k.addProperty("petugas", req.nippos)
        k.addProperty("fotokpm", simpanFile(fotoKpm))
        k.addProperty("fotoktp", simpanFile(fotoKtp))
        k.addProperty("fotopendukung", req.files("fotopendukung").firstOrNull()?.let { simpanFile(it) })
        k.addProperty("lat", req.field("lat"))
        k.addProperty("lon", req.field("lon"))
        k.addProperty("penerima", req.field("keterangan_tambahan"))
        req.field("kode_tahap")?.takeIf { it.isNotBlank() }?.let { k.addProperty("tahap", it) }
        return ok("Penyaluran KPM ${k["nokpm"].asString} berhasil disimpan", "data" to mapOf("transaksi_id" to nextId++, "waktu" to waktu))
    }

    private fun lacakKpm(req: Request): Pair<Int, Any> {
        val nokpm = req.field("nokpm")
        val k = kpmOf(nokpm) ?: return 200 to mapOf("status" to "error", "message" to "Data KPM $nokpm tidak ditemukan.", "data" to null)
        val data = listOf("nokpm", "nik", "nama", "alamat", "status", "tahap", "tanggal_bayar", "fotokpm", "fotoktp", "fotopendukung")
            .associateWith { str(k, it) } + ("besaruang" to k["besaruang"].asDouble)
        return ok("Data ditemukan", "data" to data)
    }

    private fun riwayatTransaksi(req: Request): Pair<Int, Any> {
        val awal = req.query["tgl_awal"] ?: ""
        val akhir = req.query["tgl_akhir"] ?: ""
        val data = kpm.filter { str(it, "petugas") == req.nippos && it["tanggal_bayar"].asString.take(10) in awal..akhir }
            .map { k -> listOf("nokpm", "nama", "status", "fotokpm", "fotoktp", "fotopendukung").associateWith { str(k, it) } +
                mapOf("tanggal" to str(k, "tanggal_bayar"), "besaruang" to k["besaruang"].asDouble) }
        return ok("Riwayat transaksi", "data" to data)
    }

    // --- serah terima kwitansi ---
    private fun scanKwitansi(req: Request): Pair<Int, Any> {
        val nokpm = req.field("nokpm")
        val k = kpmOf(nokpm) ?: gagal(404, "Kwitansi $nokpm tidak dikenal.")
        if (kwitansi.any { it["nokpm"].asString == nokpm }) gagal(422, "Kwitansi $nokpm sudah pernah discan.")
        kwitansi.add(JsonObject().apply {
            addProperty("nokpm", nokpm); addProperty("nama", k["nama"].asString); addProperty("kelurahan", k["nama_kel"].asString)
            addProperty("waktu", sekarang()); addProperty("petugas", petugasOf(req.nippos!!)["nama"].asString)
        })
        return ok("Kwitansi $nokpm a.n. ${k["nama"].asString} berhasil diterima")
    }

    private fun laporanKwitansi(req: Request): Pair<Int, Any> {
        val awal = req.query["start_date"] ?: ""
        val akhir = req.query["end_date"] ?: ""
        val scan = kwitansi.filter { it["waktu"].asString.take(10) in awal..akhir }
        val rekap = scan.groupBy { it["kelurahan"].asString }.map { mapOf("kelurahan" to it.key, "jumlah" to it.value.size) }
        val detil = scan.map { s -> listOf("nokpm", "nama", "waktu", "petugas").associateWith { s[it].asString } }
        return 200 to mapOf("status" to "success", "data" to mapOf("total_hari_ini" to scan.size, "rekap_kelurahan" to rekap, "detil_scan" to detil))
    }

    // --- dokumentasi ---
    private fun uploadDokumentasi(req: Request): Pair<Int, Any> {
        val kec = kecamatan.firstOrNull { it["kode_kec"].asString == req.field("kode_kec") } ?: gagal(422, "Kecamatan tidak dikenal.")
        val fotos = req.files("foto_kegiatan[]").ifEmpty { gagal(422, "Minimal 1 foto kegiatan wajib diunggah.") }
        for (foto in fotos) {
            dokumentasi.add(JsonObject().apply {
                addProperty("id", nextId++); addProperty("nippos", req.nippos); addProperty("kode_tahap", req.field("kode_tahap"))
                addProperty("url_foto", simpanFile(foto)); add("kecamatan", kec); addProperty("created_at", sekarang())
                addProperty("keterangan", req.field("keterangan"))
            })
        }
        return ok("${fotos.size} foto dokumentasi berhasil disimpan")
    }

    private fun hapusDokumentasi(req: Request): Pair<Int, Any> {
        val id = req.path.substringAfter("dokumentasi/").toIntOrNull()
        val item = dokumentasi.firstOrNull { it["id"].asInt == id } ?: gagal(404, "Foto tidak ditemukan.")
        if (item["nippos"].asString != req.nippos) gagal(403, "Foto milik petugas lain tidak dapat dihapus.")
        dokumentasi.remove(item)
        return ok("Foto berhasil dihapus")
    }

    companion object {
        /** Starts a fresh server with the seed data on a free port of this machine. */
        fun start(port: Int = 0): BackendServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = BackendServer(http)
            http.start()
            return server
        }
    }
}

/** Runs the stand-in alone: `java ... backendstub.BackendServerKt [port]`. */
fun main(args: Array<String>) {
    val server = BackendServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stand-in: ${server.apiUrl}")
}
