// Stand-in for Google Nearby Connections (play-services-nearby is not served): advertisers and discoverers of one process meet in an in-process air and really move bytes and files; callbacks run on the main thread.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.WeakHashMap

class ConnectionsClient internal constructor() {
    private val id = Air.newId()

    /**
     * A repeat call while already advertising swaps in the new name and callback and succeeds
     * without announcing again, where the real library fails with STATUS_ALREADY_ADVERTISING.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
        val wasAdvertising = Air.adverts.containsKey(id)
        Air.adverts[id] = Advert(name, serviceId, callback)
        if (!wasAdvertising) {
            for ((d, discovery) in Air.discoveries) {
                if (d != id && discovery.serviceId == serviceId) Air.found(d, discovery, id, name)
            }
        }
        return Air.ok()
    }

    fun stopAdvertising() {
        val advert = Air.adverts.remove(id) ?: return
        for ((d, discovery) in Air.discoveries) {
            if (d != id && discovery.serviceId == advert.serviceId) {
                Air.post { if (Air.discoveries[d] === discovery) discovery.callback.onEndpointLost(id) }
            }
        }
    }

    /**
     * A repeat call replaces the earlier discovery and reports each matching advertiser again,
     * where the real library fails with STATUS_ALREADY_DISCOVERING.
     */
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        val discovery = Discovery(serviceId, callback)
        Air.discoveries[id] = discovery
        for ((a, advert) in Air.adverts) {
            if (a != id && advert.serviceId == serviceId) Air.found(id, discovery, a, advert.name)
        }
        return Air.ok()
    }

    fun stopDiscovery() {
        Air.discoveries.remove(id)
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val source = TaskCompletionSource<Void>()
        Air.post {
            val advert = Air.adverts[endpointId]
            // An unknown endpoint fails here with the general STATUS_ERROR, where the real library
            // gives a specific code such as STATUS_ENDPOINT_UNKNOWN.
            if (advert == null || endpointId == id) {
                source.setException(Air.error())
            } else {
                val mine = Side(id, endpointId, callback)
                val theirs = Side(endpointId, id, advert.callback)
                mine.other = theirs
                theirs.other = mine
                Air.sides.add(mine)
                Air.sides.add(theirs)
                source.setResult(null)
                Air.post {
                    theirs.callback.onConnectionInitiated(id, ConnectionInfo(name))
                    mine.callback.onConnectionInitiated(endpointId, ConnectionInfo(advert.name))
                }
            }
        }
        return source.task
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val side = Air.side(id, endpointId) { it.payloadCallback == null } ?: return Air.failed()
        side.payloadCallback = payloadCallback
        if (side.other.payloadCallback != null) {
            side.connected = true
            side.other.connected = true
            Air.results(side, ConnectionsStatusCodes.STATUS_OK)
        }
        return Air.ok()
    }

    fun rejectConnection(endpointId: String): Task<Void> {
        val side = Air.side(id, endpointId) { !it.connected } ?: return Air.failed()
        Air.sides.remove(side)
        Air.sides.remove(side.other)
        Air.results(side, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)
        return Air.ok()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        // Sending to an endpoint that is not connected fails with the general STATUS_ERROR, where
        // the real library reports a specific code.
        val side = Air.side(id, endpointId) { it.connected } ?: return Air.failed()
        Air.post { Air.transfer(side, payload) }
        return Air.ok()
    }

    fun disconnectFromEndpoint(endpointId: String) {
        val side = Air.side(id, endpointId) { true } ?: return
        Air.sides.remove(side)
        Air.sides.remove(side.other)
        if (side.connected) {
            side.connected = false
            side.other.connected = false
            Air.post { side.other.callback.onDisconnected(side.owner) }
        }
    }
}

internal class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

internal class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)

internal class Side(val owner: String, val peer: String, val callback: ConnectionLifecycleCallback) {
    lateinit var other: Side
    var payloadCallback: PayloadCallback? = null
    var connected = false
}

// The process-wide air; a new Application (a new process, or a new Robolectric test) starts it empty.
internal object Air {
    private var app: Context? = null
    private val clients = WeakHashMap<Context, ConnectionsClient>()
    private val ids = HashSet<String>()
    val adverts = HashMap<String, Advert>()
    val discoveries = HashMap<String, Discovery>()
    val sides = ArrayList<Side>()

    fun client(context: Context): ConnectionsClient {
        if (context.applicationContext !== app) {
            app = context.applicationContext
            clients.clear()
            ids.clear()
            adverts.clear()
            discoveries.clear()
            sides.clear()
        }
        return clients.getOrPut(context) { ConnectionsClient() }
    }

    fun newId(): String {
        var id: String
        do {
            id = (1..4).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")
        } while (!ids.add(id))
        return id
    }

    fun post(work: () -> Unit) {
        Handler(Looper.getMainLooper()).post { work() }
    }

    fun ok(): Task<Void> = Tasks.forResult(null)

    fun error() = ApiException(Status(ConnectionsStatusCodes.STATUS_ERROR))

    fun failed(): Task<Void> = Tasks.forException(error())

    // The real library has one endpoint per app; the app mixes contexts (a Service and its applicationContext),
    // so the caller's own side is preferred and otherwise the side facing endpointId is used.
    fun side(me: String, peer: String, ok: (Side) -> Boolean) =
        sides.firstOrNull { it.owner == me && it.peer == peer && ok(it) } ?: sides.firstOrNull { it.peer == peer && ok(it) }

    fun found(d: String, discovery: Discovery, endpointId: String, name: String) {
        post {
            if (discoveries[d] === discovery) {
                discovery.callback.onEndpointFound(endpointId, DiscoveredEndpointInfo(name))
            }
        }
    }

    fun results(side: Side, code: Int) {
        post {
            for (s in listOf(side.other, side)) s.callback.onConnectionResult(s.peer, ConnectionResolution(Status(code)))
        }
    }

    fun transfer(from: Side, payload: Payload) {
        if (!from.connected) return
        val receiver = from.other.payloadCallback!!
        val bytes = payload.asBytes()
        val total: Long
        if (bytes != null) {
            total = bytes.size.toLong()
            receiver.onPayloadReceived(from.owner, Payload(payload.id, Payload.Type.BYTES, bytes.copyOf(), null))
        } else {
            val input = FileInputStream(payload.asFile()!!.pfd!!.fileDescriptor)
            total = input.channel.size()
            val dir = File(Environment.getExternalStorageDirectory(), "Download/.nearby")
            dir.mkdirs()
            val file = File(dir, payload.id.toString())
            receiver.onPayloadReceived(from.owner, Payload(payload.id, Payload.Type.FILE, null, Payload.File(file, null)))
            chunks(from, payload.id, input, FileOutputStream(file), total, 0)
            return
        }
        update(from, payload.id, PayloadTransferUpdate.Status.SUCCESS, total, total)
    }

    // A file moves in chunks of 64 KB, one main-thread turn each, so several files can be under way at once;
    // as in the real library, in-progress updates stop short of the end and the last one is SUCCESS.
    private fun chunks(from: Side, payloadId: Long, input: FileInputStream, output: FileOutputStream, total: Long, done: Long) {
        post {
            val buffer = ByteArray(64 * 1024)
            val n = input.read(buffer)
            if (n > 0) output.write(buffer, 0, n)
            val now = done + maxOf(n, 0)
            if (n < 0 || now >= total) {
                input.close()
                output.close()
                update(from, payloadId, PayloadTransferUpdate.Status.SUCCESS, total, total)
            } else {
                update(from, payloadId, PayloadTransferUpdate.Status.IN_PROGRESS, total, now)
                chunks(from, payloadId, input, output, total, now)
            }
        }
    }

    private fun update(from: Side, payloadId: Long, status: Int, total: Long, done: Long) {
        for (s in listOf(from, from.other)) {
            s.payloadCallback!!.onPayloadTransferUpdate(s.peer, PayloadTransferUpdate(payloadId, status, total, done))
        }
    }
}
