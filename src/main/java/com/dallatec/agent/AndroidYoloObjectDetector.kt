/*
 * Runs a YOLO-style ONNX model over a captured screen frame and reports matches as JSON, with
 * coordinates given as fractions of the frame size. detect reads the node's params, loads the
 * model folder's config under bundleDir, captures a frame, and crops it to the region of interest.
 * It letterboxes the crop into a 640 square and runs an ONNX Runtime session on it. The first
 * output tensor is flattened and passed to parseYoloOutput, which picks or infers the tensor
 * layout and filters by class and score. It then maps boxes back through padding, scale and crop
 * offset into frame pixels and removes duplicates. Soft failures (no model selected, empty roi,
 * nothing found) return success=false, while missing files or unsupported shapes throw.
 */
package com.dallatec.agent

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Half
import java.io.File
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps nothing between calls: each detect rereads the config and opens and closes a new ONNX
 * session, so model files can change between calls.
 */
class AndroidYoloObjectDetector(
    private val bundleDir: File,
    private val screenFrameProvider: ScreenFrameProvider,
) : ObjectDetector {
    /**
     * Defaults are minScore 0.5 and the whole frame when no roi is given. The model is resolved
     * before the screen is captured, so a missing config throws without taking a frame.
     */
    override fun detect(node: JSONObject): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val modelId = params.optString("modelId").trim()
        // A blank id is reported as a failure object rather than thrown, unlike a missing config
        // or model file inside loadModel.
        if (modelId.isBlank()) return failure("vision.detect model is not selected")

        val minScore = params.optDouble("minScore", 0.5)
        val className = params.optString("className").trim()
        val roi = params.optJSONObject("roi") ?: fullRoi()
        val model = loadModel(modelId)
        val frame = screenFrameProvider.captureFrame()
        val prepared = prepareFrame(frame, roi, model.inputSizeHint)
        // searchRectFromRoi always yields at least 1 pixel per side, so this rejects regions that
        // collapsed to a single row or column.
        if (prepared.searchRect.width() <= 1 || prepared.searchRect.height() <= 1) {
            return failure("vision.detect roi is empty")
        }

        val rawDetections = runModel(model, prepared, className, minScore)
        if (rawDetections.isEmpty()) {
            return failure("vision.detect did not detect")
        }
        // Boxes are normalized against the full frame, not the roi, because the parsers already
        // add the crop offset back.
        val data = detectionsToData(rawDetections, model, frame.width, frame.height)
        return JSONObject()
            .put("success", true)
            .put("data", data)
    }

    /**
     * Looks in bundleDir/models/<sanitized id>. The model file is the configured modelFile,
     * otherwise model.onnx, otherwise the folder's only .onnx file; with zero or several
     * candidates singleOrNull gives null and this throws.
     */
    private fun loadModel(modelId: String): YoloModel {
        val modelDir = File(File(bundleDir, "models"), sanitizeId(modelId))
        val configFile = File(modelDir, "config.json")
        if (!configFile.exists()) throw IllegalStateException("vision.detect model config is missing: $modelId")

        val config = JSONObject(configFile.readText())
        val modelFileName = config.optString("modelFile").trim()
        val modelFile = when {
            modelFileName.isNotBlank() -> File(modelDir, modelFileName)
            File(modelDir, "model.onnx").exists() -> File(modelDir, "model.onnx")
            else -> modelDir.listFiles { file -> file.isFile && file.extension.equals("onnx", true) }?.singleOrNull()
        }
        if (modelFile == null || !modelFile.exists()) {
            throw IllegalStateException("vision.detect model file is missing: $modelId")
        }

        val labels = labelsFromConfig(config)
        // An absent or unrecognized outputFormat becomes Auto, leaving the layout to be inferred
        // from the output shape.
        val outputFormat = yoloOutputFormatFromName(config.optString("outputFormat"))
        return YoloModel(
            modelId = modelId,
            modelFile = modelFile,
            labels = labels,
            outputFormat = outputFormat,
            inputSizeHint = 640,
        )
    }

    private fun runModel(
        model: YoloModel,
        prepared: PreparedYoloFrame,
        className: String,
        minScore: Double,
    ): List<YoloRawDetection> {
        // The session and its options are created and closed by use on every call, and the session
        // runs on one intra-op thread.
        val environment = OrtEnvironment.getEnvironment()
        OrtSession.SessionOptions().use { options ->
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT)
            options.setIntraOpNumThreads(1)
            environment.createSession(model.modelFile.absolutePath, options).use { session ->
                val inputEntry = session.inputInfo.entries.firstOrNull()
                    ?: throw IllegalStateException("vision.detect model input is missing")
                val inputTensorInfo = inputEntry.value.info as? TensorInfo
                    ?: throw IllegalStateException("vision.detect model input must be tensor")
                // Only the rank of the declared shape is checked; the fed shape is always
                // [1,3,640,640] from the prepared frame, replacing any dynamic dimensions.
                val inputShape = inputShapeFrom(
                    configuredShape = inputTensorInfo.shape,
                    inputWidth = prepared.inputWidth,
                    inputHeight = prepared.inputHeight,
                )
                val inputFloats = bitmapToNchw(prepared.image)
                createInputTensor(environment, inputTensorInfo.type, inputFloats, inputShape).use { inputTensor ->
                    session.run(mapOf(inputEntry.key to inputTensor)).use { outputs ->
                        if (outputs.size() <= 0) throw IllegalStateException("vision.detect model returned no output")
                        // Only the first output is read, whatever other outputs the model has.
                        val output = outputs.get(0)
                        val outputTensorInfo = output.info as? TensorInfo
                            ?: throw IllegalStateException("vision.detect output must be tensor")
                        val outputFloats = flattenFloatTensor(output.value)
                        // Returning from inside the nested use blocks still closes the tensor,
                        // outputs, session and options, because use closes in a finally block.
                        return parseYoloOutput(
                            YoloParseRequest(
                                values = outputFloats,
                                shape = outputTensorInfo.shape.toList(),
                                format = model.outputFormat,
                                classCount = model.labels.classCount(),
                                wantedClassId = model.labels.classIdForName(className),
                                minScore = minScore,
                                searchRect = prepared.searchRect,
                                scale = prepared.scale,
                                padX = prepared.padX,
                                padY = prepared.padY,
                            ),
                        )
                    }
                }
            }
        }
    }

    private fun createInputTensor(
        environment: OrtEnvironment,
        inputType: OnnxJavaType,
        inputFloats: FloatArray,
        inputShape: LongArray,
    ): OnnxTensor {
        // FLOAT wraps the array directly, FLOAT16 converts each value to half-precision bits, and
        // any other element type throws.
        return when (inputType) {
            OnnxJavaType.FLOAT -> OnnxTensor.createTensor(environment, FloatBuffer.wrap(inputFloats), inputShape)
            OnnxJavaType.FLOAT16 -> {
                val halfFloats = ShortArray(inputFloats.size)
                for (index in inputFloats.indices) {
                    halfFloats[index] = Half.toHalf(inputFloats[index])
                }
                OnnxTensor.createTensor(environment, ShortBuffer.wrap(halfFloats), inputShape, OnnxJavaType.FLOAT16)
            }
            else -> throw IllegalStateException("vision.detect model input type is unsupported: $inputType")
        }
    }

    /**
     * The caller must pass a non-empty list already sorted by score, as both parsers return it.
     * Index 0 then becomes best and is marked selected, and it also appears in items.
     */
    private fun detectionsToData(
        detections: List<YoloRawDetection>,
        model: YoloModel,
        frameWidth: Int,
        frameHeight: Int,
    ): JSONObject {
        val best = JSONArray()
        detections.forEachIndexed { index, detection ->
            best.put(detectionToObject(detection, model, frameWidth, frameHeight, selected = index == 0))
        }
        return JSONObject()
            .put("best", best.getJSONObject(0))
            .put("items", best)
    }

    private fun detectionToObject(
        detection: YoloRawDetection,
        model: YoloModel,
        frameWidth: Int,
        frameHeight: Int,
        selected: Boolean,
    ): JSONObject {
        // classNameForId maps the numeric id through the labels built by labelsFromConfig.
        val className = model.labels.classNameForId(detection.classId)
        return JSONObject()
            .put("modelId", model.modelId)
            .put("className", className)
            .put("classId", detection.classId)
            .put("selected", selected)
            .put("detected", true)
            .put("score", detection.score)
            .put("center", JSONObject()
                .put("x", detection.rect.centerX().toDouble() / frameWidth)
                .put("y", detection.rect.centerY().toDouble() / frameHeight))
            .put("rect", JSONObject()
                .put("x", detection.rect.left.toDouble() / frameWidth)
                .put("y", detection.rect.top.toDouble() / frameHeight)
                .put("width", detection.rect.width().toDouble() / frameWidth)
                .put("height", detection.rect.height().toDouble() / frameHeight))
    }

    // Letterboxes the cropped region into a square input with gray padding, keeping aspect ratio.
    private fun prepareFrame(frame: Bitmap, roi: JSONObject, inputSizeHint: Int): PreparedYoloFrame {
        // The crop is taken in frame pixels. Later steps undo this offset, the scale and the
        // padding in reverse order.
        val searchRect = searchRectFromRoi(frame.width, frame.height, roi)
        val crop = Bitmap.createBitmap(frame, searchRect.left, searchRect.top, searchRect.width(), searchRect.height())
        // Example: a 1280x720 crop gives scale min(0.5, 0.889) = 0.5, scaled size 640x360, padX 0
        // and padY 140.
        val scale = minOf(
            inputSizeHint.toDouble() / crop.width.toDouble(),
            inputSizeHint.toDouble() / crop.height.toDouble(),
        )
        val scaledWidth = max(1, (crop.width * scale).roundToInt())
        val scaledHeight = max(1, (crop.height * scale).roundToInt())
        val padX = (inputSizeHint - scaledWidth) / 2.0
        val padY = (inputSizeHint - scaledHeight) / 2.0
        val letterboxed = Bitmap.createBitmap(inputSizeHint, inputSizeHint, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(letterboxed)
        // Fills gray 114 first, then draws the scaled crop centered with bitmap filtering, so the
        // padding bands keep the fill color.
        canvas.drawColor(Color.rgb(114, 114, 114))
        canvas.drawBitmap(crop, null, RectF(padX.toFloat(), padY.toFloat(), (padX + scaledWidth).toFloat(), (padY + scaledHeight).toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
        return PreparedYoloFrame(letterboxed, searchRect, inputSizeHint, inputSizeHint, scale, padX, padY)
    }

    /**
     * Each ratio is clamped to [0,1]. Example: width 1000, x 0.2 and w 0.5 give left 200 and right
     * 700. With x 1.0, left is clamped to 999 and right forced to 1000.
     */
    private fun searchRectFromRoi(width: Int, height: Int, roi: JSONObject): Rect {
        val x = ratioValue(roi, "x", 0.0)
        val y = ratioValue(roi, "y", 0.0)
        val w = ratioValue(roi, "width", 1.0)
        val h = ratioValue(roi, "height", 1.0)
        val left = (width * x).roundToInt().coerceIn(0, width - 1)
        val top = (height * y).roundToInt().coerceIn(0, height - 1)
        val right = ((x + w) * width).roundToInt().coerceIn(left + 1, width)
        val bottom = ((y + h) * height).roundToInt().coerceIn(top + 1, height)
        return Rect(left, top, right, bottom)
    }

    /**
     * Converts ARGB pixels to planar RGB: all red values, then all green, then all blue, each
     * divided by 255 into [0,1]. Alpha is dropped and no mean or deviation normalization is
     * applied.
     */
    private fun bitmapToNchw(bitmap: Bitmap): FloatArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val floats = FloatArray(pixels.size * 3)
        val plane = pixels.size
        for (index in pixels.indices) {
            val color = pixels[index]
            floats[index] = Color.red(color) / 255f
            floats[plane + index] = Color.green(color) / 255f
            floats[plane * 2 + index] = Color.blue(color) / 255f
        }
        return floats
    }

    private fun inputShapeFrom(configuredShape: LongArray, inputWidth: Int, inputHeight: Int): LongArray {
        if (configuredShape.size != 4) throw IllegalStateException("vision.detect model input must be NCHW")
        return longArrayOf(1, 3, inputHeight.toLong(), inputWidth.toLong())
    }

    /**
     * Nested arrays of any depth are flattened in row-major order. Element types not listed in
     * appendTensorValues are skipped silently, so an output with none of them ends in this
     * exception.
     */
    private fun flattenFloatTensor(value: Any?): FloatArray {
        val output = ArrayList<Float>()
        appendTensorValues(value, output)
        if (output.isEmpty()) throw IllegalStateException("vision.detect output tensor has no float data")
        return output.toFloatArray()
    }

    private fun appendTensorValues(value: Any?, output: MutableList<Float>) {
        when (value) {
            is FloatArray -> output.addAll(value.toList())
            is DoubleArray -> value.forEach { output.add(it.toFloat()) }
            is ShortArray -> value.forEach { output.add(Half.toFloat(it)) }
            is Array<*> -> value.forEach { appendTensorValues(it, output) }
            is Number -> output.add(value.toFloat())
        }
    }

    /**
     * id2label gives both directions, skipping non-numeric keys and blank labels. label2id only
     * adds name-to-id entries and overrides id2label on the same lowercased name. Names are stored
     * lowercased for lookup.
     */
    private fun labelsFromConfig(config: JSONObject): YoloLabels {
        val classNames = linkedMapOf<Int, String>()
        val classIds = linkedMapOf<String, Int>()
        config.optJSONObject("id2label")?.let { id2label ->
            val keys = id2label.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val id = key.toIntOrNull() ?: continue
                val label = id2label.optString(key).trim()
                if (label.isBlank()) continue
                classNames[id] = label
                classIds[label.lowercase()] = id
            }
        }
        config.optJSONObject("label2id")?.let { label2id ->
            val keys = label2id.keys()
            while (keys.hasNext()) {
                val label = keys.next().trim()
                if (label.isBlank()) continue
                classIds[label.lowercase()] = label2id.optInt(label)
            }
        }
        return YoloLabels(classNames, classIds)
    }

    private fun ratioValue(roi: JSONObject, key: String, fallback: Double): Double =
        roi.optDouble(key, fallback).coerceIn(0.0, 1.0)

    private fun fullRoi(): JSONObject = JSONObject().put("x", 0).put("y", 0).put("width", 1).put("height", 1)

    private fun failure(message: String): JSONObject =
        JSONObject()
            .put("success", false)
            .put("error", JSONObject().put("message", message))
}

/**
 * Matching is trimmed and case-insensitive. Anything else, including an empty string, selects
 * Auto.
 */
internal fun yoloOutputFormatFromName(name: String): YoloOutputFormat {
    return when (name.trim().lowercase()) {
        "raw_yolo_no_objectness" -> YoloOutputFormat.RawYoloNoObjectness
        "raw_yolo_with_objectness" -> YoloOutputFormat.RawYoloWithObjectness
        "postprocessed_xyxy" -> YoloOutputFormat.PostprocessedXyxy
        else -> YoloOutputFormat.Auto
    }
}

/**
 * An explicit format skips inference. If inference also returns Auto, error throws
 * IllegalStateException with the shape.
 */
internal fun parseYoloOutput(request: YoloParseRequest): List<YoloRawDetection> {
    val format = if (request.format == YoloOutputFormat.Auto) {
        detectOutputFormat(request)
    } else {
        request.format
    }
    return when (format) {
        YoloOutputFormat.RawYoloNoObjectness -> parseRawYolo(request, hasObjectness = false)
        YoloOutputFormat.RawYoloWithObjectness -> parseRawYolo(request, hasObjectness = true)
        YoloOutputFormat.PostprocessedXyxy -> parsePostprocessedXyxy(request)
        YoloOutputFormat.Auto -> error("vision.detect unsupported output shape: ${request.shape}")
    }
}

/**
 * [1,N,6] or [N,6] with N from 1 to 1000 counts as postprocessed rows. Raw layouts need a known
 * class count: with 80 classes, [1,84,8400] means no objectness and [1,25200,85] means objectness.
 * The 6-attribute test runs first, so a 2-class model with [1,N,6] output is read as
 * postprocessed.
 */
private fun detectOutputFormat(request: YoloParseRequest): YoloOutputFormat {
    val shape = request.shape
    if (shape.size == 3 && shape[0] == 1L && shape[2] == 6L && shape[1] in 1L..1000L) {
        return YoloOutputFormat.PostprocessedXyxy
    }
    if (shape.size == 2 && shape[1] == 6L && shape[0] in 1L..1000L) {
        return YoloOutputFormat.PostprocessedXyxy
    }
    if (shape.size == 3 && shape[0] == 1L && request.classCount > 0) {
        val dim1 = shape[1].toInt()
        val dim2 = shape[2].toInt()
        if (dim1 == request.classCount + 4 || dim2 == request.classCount + 4) {
            return YoloOutputFormat.RawYoloNoObjectness
        }
        if (dim1 == request.classCount + 5 || dim2 == request.classCount + 5) {
            return YoloOutputFormat.RawYoloWithObjectness
        }
    }
    return YoloOutputFormat.Auto
}

/**
 * Without a known class count, the smaller dimension is taken as the attribute axis. The class
 * count used in the loop comes from attrCount, not from the labels.
 */
private fun parseRawYolo(request: YoloParseRequest, hasObjectness: Boolean): List<YoloRawDetection> {
    val shape = request.shape
    check(shape.size == 3 && shape[0] == 1L) {
        "vision.detect raw YOLO output must have shape [1,attrs,boxes] or [1,boxes,attrs]"
    }
    val dim1 = shape[1].toInt()
    val dim2 = shape[2].toInt()
    val preferredAttrs = if (request.classCount > 0) {
        request.classCount + if (hasObjectness) 5 else 4
    } else {
        -1
    }
    // Example: [1,84,8400] with 80 classes gives attrsFirst true, attrCount 84, boxCount 8400 and
    // class scores at attributes 4..83.
    val attrsFirst = if (preferredAttrs > 0) dim1 == preferredAttrs else dim1 < dim2
    val attrCount = if (attrsFirst) dim1 else dim2
    val boxCount = if (attrsFirst) dim2 else dim1
    val classOffset = 4 + if (hasObjectness) 1 else 0
    val classCount = attrCount - classOffset
    check(boxCount > 0 && classCount > 0) {
        "vision.detect raw YOLO output has invalid class or box count: $shape"
    }

    val detections = ArrayList<YoloRawDetection>()
    for (box in 0 until boxCount) {
        var bestClass = -1
        var bestClassScore = Float.NEGATIVE_INFINITY
        for (cls in 0 until classCount) {
            // When a class is requested, only its score is compared. If that id is not below
            // classCount, no box ever gets a class and the result is empty.
            if (request.wantedClassId >= 0 && cls != request.wantedClassId) {
                continue
            }
            val score = request.valueAt(attrsFirst, boxCount, attrCount, box, classOffset + cls)
            // A NaN score never beats the starting negative infinity, so such a box is skipped.
            if (score > bestClassScore) {
                bestClassScore = score
                bestClass = cls
            }
        }
        if (bestClass < 0) {
            continue
        }
        val objectness = if (hasObjectness) {
            request.valueAt(attrsFirst, boxCount, attrCount, box, 4).toDouble()
        } else {
            1.0
        }
        // Scores are multiplied as they come, with no sigmoid applied. Example: objectness 0.9
        // times class score 0.6 gives 0.54, which passes the default 0.5.
        val finalScore = objectness * bestClassScore
        if (finalScore < request.minScore) {
            continue
        }
        val cx = request.valueAt(attrsFirst, boxCount, attrCount, box, 0).toDouble()
        val cy = request.valueAt(attrsFirst, boxCount, attrCount, box, 1).toDouble()
        val w = request.valueAt(attrsFirst, boxCount, attrCount, box, 2).toDouble()
        val h = request.valueAt(attrsFirst, boxCount, attrCount, box, 3).toDouble()
        val rect = boxFromInputXywh(cx, cy, w, h, request)
        // Boxes of 1 pixel or less after clipping, for example ones lying in the padding band, are
        // discarded.
        if (rect.width() > 1 && rect.height() > 1) {
            detections.add(YoloRawDetection(bestClass, finalScore, rect))
        }
    }
    return applyNms(detections)
}

/**
 * With attributes first, each attribute is a contiguous row of boxCount values: attribute 2 of box
 * 10 with 8400 boxes is index 16810. Otherwise each box is a row of attrCount values.
 */
private fun YoloParseRequest.valueAt(
    attrsFirst: Boolean,
    boxCount: Int,
    attrCount: Int,
    box: Int,
    attr: Int,
): Float {
    return if (attrsFirst) {
        values[(attr * boxCount) + box]
    } else {
        values[(box * attrCount) + attr]
    }
}

/**
 * Each row is [x1, y1, x2, y2, score, classId] in input pixels. The class id is rounded from a
 * float, and no NMS runs here; rows are only sorted by score and capped at 20.
 */
private fun parsePostprocessedXyxy(request: YoloParseRequest): List<YoloRawDetection> {
    val shape = request.shape
    check((shape.size == 3 && shape[0] == 1L) || shape.size == 2) {
        "vision.detect postprocessed_xyxy output must have shape [1,boxes,6] or [boxes,6]"
    }
    val boxCount = if (shape.size == 3) shape[1].toInt() else shape[0].toInt()
    val attrCount = if (shape.size == 3) shape[2].toInt() else shape[1].toInt()
    check(attrCount == 6 && boxCount > 0) {
        "vision.detect postprocessed_xyxy output must have 6 attributes: $shape"
    }
    val detections = ArrayList<YoloRawDetection>()
    for (box in 0 until boxCount) {
        val offset = box * attrCount
        val score = request.values[offset + 4].toDouble()
        val classId = request.values[offset + 5].roundToInt()
        if (request.wantedClassId >= 0 && classId != request.wantedClassId) {
            continue
        }
        if (score < request.minScore) {
            continue
        }
        val rect = boxFromInputXyxy(
            left = request.values[offset].toDouble(),
            top = request.values[offset + 1].toDouble(),
            right = request.values[offset + 2].toDouble(),
            bottom = request.values[offset + 3].toDouble(),
            request = request,
        )
        if (rect.width() > 1 && rect.height() > 1) {
            detections.add(YoloRawDetection(classId, score, rect))
        }
    }
    return detections.sortedByDescending { it.score }.take(20)
}

private fun boxFromInputXywh(
    cx: Double,
    cy: Double,
    w: Double,
    h: Double,
    request: YoloParseRequest,
): Rect {
    // Example: scale 0.5, padY 140 and roi top 0, with cy 320 and h 100, give top (270-140)/0.5 =
    // 260 and bottom (370-140)/0.5 = 460 in frame pixels.
    val left = (cx - (w / 2.0) - request.padX) / request.scale + request.searchRect.left
    val top = (cy - (h / 2.0) - request.padY) / request.scale + request.searchRect.top
    val right = (cx + (w / 2.0) - request.padX) / request.scale + request.searchRect.left
    val bottom = (cy + (h / 2.0) - request.padY) / request.scale + request.searchRect.top
    return clippedRect(left, top, right, bottom, request.searchRect)
}

private fun boxFromInputXyxy(
    left: Double,
    top: Double,
    right: Double,
    bottom: Double,
    request: YoloParseRequest,
): Rect {
    val l = (left - request.padX) / request.scale + request.searchRect.left
    val t = (top - request.padY) / request.scale + request.searchRect.top
    val r = (right - request.padX) / request.scale + request.searchRect.left
    val b = (bottom - request.padY) / request.scale + request.searchRect.top
    return clippedRect(l, t, r, b, request.searchRect)
}

/**
 * min and max accept swapped corners. Clamping to the search rect collapses boxes outside the roi
 * to zero width or height, which the callers then drop.
 */
private fun clippedRect(left: Double, top: Double, right: Double, bottom: Double, bounds: Rect): Rect {
    val l = min(left, right).roundToInt().coerceIn(bounds.left, bounds.right)
    val t = min(top, bottom).roundToInt().coerceIn(bounds.top, bounds.bottom)
    val r = max(left, right).roundToInt().coerceIn(l, bounds.right)
    val b = max(top, bottom).roundToInt().coerceIn(t, bounds.bottom)
    return Rect(l, t, r, b)
}

/**
 * Greedy NMS over score-sorted candidates. A box is suppressed only by a kept box of the same
 * class with IoU above 0.45, and at most 20 boxes are kept.
 */
private fun applyNms(detections: List<YoloRawDetection>): List<YoloRawDetection> {
    val selected = ArrayList<YoloRawDetection>()
    for (candidate in detections.sortedByDescending { it.score }) {
        val overlaps = selected.any { kept ->
            candidate.classId == kept.classId && intersectionOverUnion(candidate.rect, kept.rect) > 0.45
        }
        if (!overlaps) {
            selected.add(candidate)
            if (selected.size >= 20) {
                break
            }
        }
    }
    return selected
}

/**
 * Uses integer pixel areas. Example: two 10x10 boxes shifted 5 pixels apart horizontally give
 * intersection 50 and union 150, so IoU is 0.333 and both survive NMS. Touching or disjoint boxes
 * give 0.
 */
private fun intersectionOverUnion(a: Rect, b: Rect): Double {
    val left = max(a.left, b.left)
    val top = max(a.top, b.top)
    val right = min(a.right, b.right)
    val bottom = min(a.bottom, b.bottom)
    if (right <= left || bottom <= top) {
        return 0.0
    }
    val intersection = (right - left) * (bottom - top)
    val union = (a.width() * a.height()) + (b.width() * b.height()) - intersection
    return if (union <= 0) 0.0 else intersection.toDouble() / union.toDouble()
}
