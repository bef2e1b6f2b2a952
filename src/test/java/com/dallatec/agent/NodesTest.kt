/*
 * Drives flows built from JSON node descriptions through FlowTestSupport and compares each run's
 * flowOutputs with exact JSON text, covering control, data, variable and storage, file and asset,
 * HTTP and device nodes. Operands are written with lit for literal JSON and with out for a
 * nodeOutput reference to a dotted path in another node's result, and outputs turns name and
 * operand pairs into a flow.output config. run saves a bundle together with any child flows, runs
 * it and asserts success before returning the result. Tests that need files, assets or servers set
 * them up after saving the bundle and before running it.
 */
package com.dallatec.agent

import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import com.dallatec.agent.FlowTestSupport.flow
import com.dallatec.agent.FlowTestSupport.node
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 4-9: each node family in one flow run through FlowRuntimeService.runFlow. */
@RunWith(RobolectricTestRunner::class)
class NodesTest {
    /**
     * value is inserted as raw JSON: passing 2 gives the number 2, while a quoted k gives the
     * string k.
     */
    private fun lit(value: String) = """{"source":"literal","value":$value}"""
    private fun out(nodeId: String, path: String) = """{"source":"nodeOutput","nodeId":"$nodeId","path":"$path"}"""
    /**
     * Example: "a" paired with lit("1") yields
     * {"outputs":{"a":{"value":{"source":"literal","value":1}}}}.
     */
    private fun outputs(vararg pairs: Pair<String, String>) =
        """{"outputs":{${pairs.joinToString(",") { (name, operand) -> "\"$name\":{\"value\":$operand}" }}}}"""

    /**
     * The run's error message becomes the assertion text, so a failed run reports why it failed.
     */
    private fun run(id: String, nodes: List<JSONObject>, extraFlows: List<JSONObject> = emptyList()): FlowRunResult {
        FlowTestSupport.saveBundle(id, nodes, extraFlows = extraFlows)
        return FlowTestSupport.run(id).result.also { assertTrue(it.errorMessage, it.success) }
    }

    // Android's JSON writer escapes '/'.
    private fun text(value: JSONObject) = value.toString().replace("\\/", "/")

    @Test
    fun controlNodes() {
        // child passes its inputs back out as v, so each caller sees what it passed in.
        val child = flow("child", listOf(node("ci", "flow.input"), node("co", "flow.output", outputs("v" to out("ci", "data.inputs")))))
        // Fails on its first attempt and succeeds on its second (variables live for the whole run).
        val flaky = flow("flaky", listOf(
            node("n", "var.counter", """{"name":"tries"}"""),
            node("b", "flow.branch", """{"condition":{"left":${out("n", "data.value")},"operator":">=","right":${lit("2")}}}""", """{"true":"ok","false":"no"}"""),
            node("no", "flow.return", """{"status":"failure"}"""),
            node("ok", "flow.output", outputs("tries" to out("n", "data.value"))),
        ))
        // Trace: in defaults n to 3; rep runs child twice with x taken from n, giving two
        // {v:{x:3}}; each runs child once for the single item a, with item, index and length as
        // inputs; call passes {k:1}; until retries flaky at 1 ms intervals for up to 3 attempts
        // and succeeds on the second, when the tries counter reaches 2.
        val result = run("control", listOf(
            node("in", "flow.input", """{"inputs":{"n":{"default":3}}}"""),
            node("rep", "flow.repeat", """{"flowId":"child","times":2,"inputMode":"fields","inputs":{"x":${out("in", "data.inputs.n")}}}"""),
            node("each", "flow.forEach", """{"flowId":"child","array":${lit("[\"a\"]")}}"""),
            node("call", "flow.run", """{"flowId":"child","inputObject":${lit("{\"k\":1}")}}"""),
            node("until", "flow.until", """{"flowId":"flaky","intervalMs":1,"maxAttempts":3}"""),
            node("b", "flow.branch", """{"condition":{"left":${out("until", "data.attempts")},"right":${lit("2")}}}""", """{"true":"w","false":"fail"}"""),
            node("w", "flow.wait", """{"durationMs":1}"""),
            node("bad", "data.pick", "{}", """{"failure":"o"}"""),
            node("fail", "flow.return", """{"status":"failure"}"""),
            node("o", "flow.output", outputs("rep" to out("rep", "data.outputs"), "each" to out("each", "data.outputs.0.v"),
                "call" to out("call", "data.outputs.v"), "until" to out("until", "data.outputs.tries"), "bad" to out("bad", "error.message"))),
            node("end", "flow.stop"),
            node("after", "flow.return", """{"status":"failure"}"""),
        ), listOf(child, flaky))
        // The expected text fixes the key order, which follows the order in which the outputs were
        // declared.
        assertEquals(
            """{"rep":[{"v":{"x":3}},{"v":{"x":3}}],"each":{"item":"a","index":0,"length":1},"call":{"k":1},"until":2,"bad":"data.pick source is not an object"}""",
            result.flowOutputs.toString(),
        )
        assertTrue(result.endAutomationRequested && "after" !in result.executedNodeIds && "fail" !in result.executedNodeIds)
    }

    @Test
    fun dataNodes() {
        // Array chain: [3,1,2] with 5 appended is [3,1,2,5]; inserting 9 at 0 gives [9,3,1,2,5];
        // removing index 1 drops 3, leaving [9,1,2,5]; item at index 3 is 5, and 2 is found at
        // index 2.
        val result = run("data", listOf(
            node("arr", "data.array", """{"items":[3,1,2]}"""),
            node("app", "data.arrayAppend", """{"array":${out("arr", "data.items")},"item":${lit("5")}}"""),
            node("ins", "data.arrayInsert", """{"array":${out("app", "data.items")},"index":${lit("0")},"item":${lit("9")}}"""),
            node("rem", "data.arrayRemove", """{"array":${out("ins", "data.items")},"index":${lit("1")}}"""),
            node("item", "data.arrayItem", """{"array":${out("rem", "data.items")},"index":${lit("3")}}"""),
            node("has", "data.contains", """{"value":${out("rem", "data.items")},"search":${lit("2")}}"""),
            node("objs", "data.array", """{"items":[{"n":"b","a":2},{"n":"a","a":1},{"n":"c","a":3}]}"""),
            node("fil", "data.filter", """{"array":${out("objs", "data.items")},"conditions":[{"field":"a","operator":">=","value":2}]}"""),
            node("sort", "data.sort", """{"array":${out("fil", "data.items")},"keys":[{"field":"a","direction":"desc","valueType":"number"}]}"""),
            node("idx", "data.indexOf", """{"text":${lit("\"hello world\"")},"search":"o","from":5}"""),
            node("jg", "data.jsonGet", """{"json":${out("sort", "data.items")},"path":"0.n"}"""),
            node("pick", "data.pick", """{"value":${out("objs", "data.items.1")},"path":"a"}"""),
            node("obj", "data.object", """{"fields":[{"name":"x","value":${lit("1")}}]}"""),
            node("mrg", "data.merge", """{"objects":[${out("obj", "data.value")},{"y":2}]}"""),
            node("len", "data.length", """{"value":${out("mrg", "data.value")}}"""),
            node("txt", "data.text", """{"input":${lit("\" Total: 42 items \"")},"operations":[{"type":"trim"},{"type":"regexExtract","pattern":"(\\d+)","group":1}]}"""),
            node("cmp", "data.compare", """{"left":${out("txt", "data.text")},"right":${lit("40")}}"""),
            node("tpl", "data.textTemplate", """{"template":"{a}-{b}","values":[{"name":"a","value":${out("jg", "data.value")}},{"name":"b","value":${out("txt", "data.text")}}]}"""),
            node("o", "flow.output", outputs("rem" to out("rem", "data"), "item" to out("item", "data.item"), "has" to out("has", "data.index"),
                "sort" to out("sort", "data.items"), "idx" to out("idx", "data.index"), "pick" to out("pick", "data.value"),
                "mrg" to out("mrg", "data.value"), "len" to out("len", "data.length"), "cmp" to out("cmp", "data.greater"), "tpl" to out("tpl", "data.text"))),
        ))
        assertEquals(
            """{"rem":{"items":[9,1,2,5],"length":4,"index":1,"exists":true,"removed":3},"item":5,"has":2,""" +
                """"sort":[{"n":"c","a":3},{"n":"b","a":2}],"idx":7,"pick":1,"mrg":{"x":1,"y":2},"len":2,"cmp":true,"tpl":"c-42"}""",
            result.flowOutputs.toString(),
        )
    }

    @Test
    fun variablesLiveForOneRunAndStoragePersistsAcrossRuns() {
        val first = run("store1", listOf(
            node("c1", "var.counter", """{"name":"c","delta":2}"""),
            node("c2", "var.counter", """{"name":"c","delta":2}"""),
            node("set", "storage.set", """{"key":${lit("\"k\"")},"value":${out("c2", "data.value")}}"""),
            node("esc", "storage.set", """{"scope":"../x","key":${lit("\"k\"")}}""", """{"failure":"vs"}"""),
            node("vs", "var.set", """{"name":"a","value":${lit("\"v\"")}}"""),
            node("vg", "var.get", """{"name":"a"}"""),
            node("o", "flow.output", outputs("c" to out("c2", "data.value"), "a" to out("vg", "data.value"), "esc" to out("esc", "error.message"))),
        ))
        // text() undoes the escaped slash in ../x before comparing.
        assertEquals("""{"c":4,"a":"v","esc":"storage.set scope is invalid: ../x"}""", text(first.flowOutputs))
        // A separate run still reads k as 4 from storage, but the variable a from the first run no
        // longer exists.
        val second = run("store2", listOf(
            node("get", "storage.get", """{"key":${lit("\"k\"")}}"""),
            node("vg", "var.get", """{"name":"a"}"""),
            node("o", "flow.output", outputs("k" to out("get", "data.value"), "a" to out("vg", "data.exists"))),
        ))
        assertEquals("""{"k":4,"a":false}""", second.flowOutputs.toString())
        // The value stored in the first run is expected in storage/profile.json under the
        // automation directory.
        assertTrue(File(FlowTestSupport.automationDir, "storage/profile.json").isFile)
    }

    @Test
    fun fileAndAssetNodesStayInsideTheBundle() {
        // rd reads a 2-byte file (hi); lj parses JSON; lc and lt turn CSV and TSV into row objects
        // keyed by the header row, keeping the quoted 1,2 as one field; lx forces text format; at
        // resolves asset btn through the manifest's assets list.
        val nodes = listOf(
            node("rd", "file.read", """{"path":"assets/note.txt"}"""),
            node("lj", "file.load", """{"path":"assets/data.json"}"""),
            node("lc", "file.load", """{"path":"assets/t.csv"}"""),
            node("lt", "file.load", """{"path":"assets/t.tsv"}"""),
            node("lx", "file.load", """{"path":"assets/note.txt","format":"text"}"""),
            node("at", "asset.template", """{"assetId":"btn"}"""),
            node("up", "file.read", """{"path":"../../secret.txt"}""", """{"failure":"abs"}"""),
            node("abs", "file.load", """{"path":"${File(FlowTestSupport.automationDir, "secret.txt")}"}""", """{"failure":"o"}"""),
            node("o", "flow.output", outputs("rd" to out("rd", "data.artifact.sizeBytes"), "lj" to out("lj", "data.value"), "lc" to out("lc", "data.rows"),
                "lt" to out("lt", "data.rows"), "lx" to out("lx", "data.value"), "at" to out("at", "data.artifact.fileName"),
                "up" to out("up", "error.message"), "abs" to out("abs", "error.message"))),
        )
        val bundle = FlowTestSupport.saveBundle("files", nodes)
        // Written so that the file up and abs point at really exists outside the bundle.
        File(FlowTestSupport.automationDir, "secret.txt").writeText("secret")
        File(bundle, "assets").mkdirs()
        mapOf("note.txt" to "hi", "data.json" to """{"a":1}""", "t.csv" to "n,v\nx,\"1,2\"\n", "t.tsv" to "n\tv\ny\t3", "btn.png" to "png")
            .forEach { (name, text) -> File(bundle, "assets/$name").writeText(text) }
        val profile = File(bundle, "profile.json")
        // Adds the btn entry, pointing at assets/btn.png, to the saved manifest that
        // asset.template looks up.
        profile.writeText(JSONObject(profile.readText()).put("assets", org.json.JSONArray().put(JSONObject().put("id", "btn").put("path", "assets/btn.png"))).toString())
        val result = FlowTestSupport.run("files").result
        assertTrue(result.errorMessage, result.success)
        assertEquals(
            """{"rd":2,"lj":{"a":1},"lc":[{"n":"x","v":"1,2"}],"lt":[{"n":"y","v":"3"}],"lx":"hi","at":"btn.png",""" +
                """"up":"file.read path is not available in bundle: ../../secret.txt","abs":"file.load path is not available in bundle: ${File(FlowTestSupport.automationDir, "secret.txt")}"}""",
            text(result.flowOutputs),
        )
    }

    @Test
    fun httpRequestsReachALocalServer() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Replies with the request's method, query, X-T header, Content-Type and body as JSON, so
        // each node's output shows what it sent.
        server.createContext("/") { exchange ->
            val echo = JSONObject().put("m", exchange.requestMethod).put("q", exchange.requestURI.query).put("h", exchange.requestHeaders.getFirst("X-T"))
                .put("ct", exchange.requestHeaders.getFirst("Content-Type")).put("b", exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val bytes = echo.toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/echo"
            val bundle = FlowTestSupport.saveBundle("http", listOf(
                node("g", "http.request", """{"url":"$url?q=1","headers":{"X-T":"a"}}"""),
                node("j", "http.request", """{"url":"$url","method":"post","bodyType":"json","body":"{\"a\":1}"}"""),
                node("t", "http.request", """{"url":"$url","method":"POST","bodyType":"text","bodyValue":${lit("\"plain\"")}}"""),
                node("f", "file.read", """{"path":"assets/up.txt"}"""),
                node("m", "http.request", """{"url":"$url","method":"POST","bodyType":"multipart","parts":[{"name":"file","type":"artifact","artifact":${out("f", "data.artifact")}},{"name":"s","value":"v"}]}"""),
                node("o", "flow.output", outputs("g" to out("g", "data.json"), "j" to out("j", "data.json.b"), "t" to out("t", "data.json.ct"), "m" to out("m", "data.json.b"))),
            ))
            File(bundle, "assets").mkdirs()
            File(bundle, "assets/up.txt").writeText("file-body")
            val result = FlowTestSupport.run("http").result
            assertTrue(result.errorMessage, result.success)
            val outputs = result.flowOutputs
            assertEquals("""{"m":"GET","q":"q=1","h":"a","b":""}""", outputs.getJSONObject("g").toString())
            // j must receive its JSON body unchanged, and t must send text/plain; charset=utf-8 as
            // its Content-Type.
            assertEquals("""{"a":1}""" to "text/plain; charset=utf-8", outputs.getString("j") to outputs.getString("t"))
            val multipart = outputs.getString("m")
            // The multipart body must carry the file part with file name up.txt, type text/plain
            // and its content, and the plain field s, each part ending with CRLF.
            assertTrue(multipart, multipart.contains("name=\"file\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-body\r\n"))
            assertTrue(multipart, multipart.contains("name=\"s\"\r\n\r\nv\r\n"))
        } finally {
            // Runs even when an assertion fails, releasing the port.
            server.stop(0)
        }
    }

    @Test
    fun clipboardAppVolumeAndSpeechNodes() {
        val app = FlowTestSupport.app
        val target = ComponentName("com.example.target", "com.example.target.Main")
        // Registers a launcher activity in com.example.target so app.open can resolve and start
        // it.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(target)
            addIntentFilterForActivity(target, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Music volume starts at 5; two ups and one down are expected to leave it at 6.
        val audio = app.getSystemService(AudioManager::class.java).apply { setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0) }
        // Marks US English as available, the locale audio.speak is asked to use.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        FlowTestSupport.saveBundle("device", listOf(
            node("cs", "clipboard.set", """{"text":"copied"}"""),
            node("cg", "clipboard.get"),
            node("open", "app.open", """{"packageName":"com.example.target"}"""),
            node("stop", "app.forceStop", """{"packageName":"com.example.target"}"""),
            node("up", "device.volumeUp"),
            node("up2", "device.volumeUp"),
            node("down", "device.volumeDown"),
            node("say", "audio.speak", """{"text":"hello","language":"en-US"}"""),
            node("o", "flow.output", outputs("cg" to out("cg", "data.text"), "stop" to out("stop", "data.method"), "say" to out("say", "data.locale"))),
        ))
        // The text-to-speech engine's part: it reports ready once created; the shadow then
        // finishes each utterance on the main looper.
        val run = Executors.newSingleThreadExecutor().submit<FlowRunResult> { FlowTestSupport.run("device").result }
        // Loops for up to 20 s, every 10 ms, until the run has finished.
        val deadline = System.currentTimeMillis() + 20_000
        while (!run.isDone && System.currentTimeMillis() < deadline) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // If the deadline passed with the run still going, get blocks until it ends; a failed run
        // is rethrown here.
        val result = run.get()
        assertEquals(
            """{"cg":"copied","stop":"killBackgroundProcesses","say":"en-US"}""",
            result.flowOutputs.toString(),
        )
        assertEquals("copied", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val started = shadowOf(app).nextStartedActivity
        // app.open must start the target's activity with FLAG_ACTIVITY_NEW_TASK; only that flag
        // bit is compared.
        assertEquals(target to Intent.FLAG_ACTIVITY_NEW_TASK, started.component to (started.flags and Intent.FLAG_ACTIVITY_NEW_TASK))
        // forceStop reports killBackgroundProcesses as its method, and the shadow records the
        // package it was given.
        assertEquals("com.example.target", shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
