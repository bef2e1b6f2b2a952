package com.dallatec.agent

import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Matching ignores case and surrounding spaces; any unrecognised name, including an empty one,
 * maps to Auto so the format is inferred from the tensor shape.
 */
fun yoloOutputFormatFromName(name: String): YoloOutputFormat {
    return when (name.trim().lowercase()) {
        "raw_yolo_no_objectness" -> YoloOutputFormat.RawYoloNoObjectness
        "raw_yolo_with_objectness" -> YoloOutputFormat.RawYoloWithObjectness
        "postprocessed_xyxy" -> YoloOutputFormat.PostprocessedXyxy
        else -> YoloOutputFormat.Auto
    }
}

fun parseYoloOutput(request: YoloParseRequest): List<YoloRawDetection> {
    val format = if (request.format == YoloOutputFormat.Auto) {
        detectOutputFormat(request)
    } else {
        request.format
    }
    return when (format) {
        YoloOutputFormat.RawYoloNoObjectness -> parseRawYolo(request, hasObjectness = false)
        YoloOutputFormat.RawYoloWithObjectness -> parseRawYolo(request, hasObjectness = true)
        YoloOutputFormat.PostprocessedXyxy -> parsePostprocessedXyxy(request)
        // Auto is only left here when shape detection could not identify a layout.
        YoloOutputFormat.Auto -> error("vision.detect unsupported output shape: ${request.shape}")
    }
}

private fun detectOutputFormat(request: YoloParseRequest): YoloOutputFormat {
    val shape = request.shape
    // Postprocessed shapes are tested first, so a [1,n,6] output with n up to 1000 is always read
    // as postprocessed, even when classCount + 4 equals 6.
    if (shape.size == 3 && shape[0] == 1L && shape[2] == 6L && shape[1] in 1L..1000L) {
        return YoloOutputFormat.PostprocessedXyxy
    }
    if (shape.size == 2 && shape[1] == 6L && shape[0] in 1L..1000L) {
        return YoloOutputFormat.PostprocessedXyxy
    }
    if (shape.size == 3 && shape[0] == 1L && request.classCount > 0) {
        val dim1 = shape[1].toInt()
        val dim2 = shape[2].toInt()
        // Either axis may hold the attributes. For example, with 80 classes, a 84-wide axis means
        // no objectness and an 85-wide axis means objectness.
        if (dim1 == request.classCount + 4 || dim2 == request.classCount + 4) {
            return YoloOutputFormat.RawYoloNoObjectness
        }
        if (dim1 == request.classCount + 5 || dim2 == request.classCount + 5) {
            return YoloOutputFormat.RawYoloWithObjectness
        }
    }
    return YoloOutputFormat.Auto
}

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
    // With a known class count, the layout follows whether dim1 matches it. Otherwise the smaller
    // axis is taken as attributes, so [1,84,8400] is attributes-first.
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
            // A wanted class id restricts scoring to that class alone. If it is not below
            // classCount, bestClass stays -1 and every box is skipped.
            if (request.wantedClassId >= 0 && cls != request.wantedClassId) {
                continue
            }
            val score = request.valueAt(attrsFirst, boxCount, attrCount, box, classOffset + cls)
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
        // Without objectness, the final score is just the best class score.
        val finalScore = objectness * bestClassScore
        if (finalScore < request.minScore) {
            continue
        }
        val cx = request.valueAt(attrsFirst, boxCount, attrCount, box, 0).toDouble()
        val cy = request.valueAt(attrsFirst, boxCount, attrCount, box, 1).toDouble()
        val w = request.valueAt(attrsFirst, boxCount, attrCount, box, 2).toDouble()
        val h = request.valueAt(attrsFirst, boxCount, attrCount, box, 3).toDouble()
        val rect = boxFromInputXywh(cx, cy, w, h, request)
        // Boxes that are clipped down to 1 px or less in either dimension are dropped.
        if (rect.width() > 1 && rect.height() > 1) {
            detections.add(YoloRawDetection(bestClass, finalScore, rect))
        }
    }
    return applyNms(detections)
}

/**
 * Values form a flat array. When attributes come first, attr 2 of box 5 with 8400 boxes is at
 * index 2*8400+5 = 16805.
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
        // The class id is stored as a float, so it is rounded before it is compared.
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
    // No suppression is applied here; only the 20 highest-scoring boxes are kept.
    return detections.sortedByDescending { it.score }.take(20)
}

private fun boxFromInputXywh(
    cx: Double,
    cy: Double,
    w: Double,
    h: Double,
    request: YoloParseRequest,
): Rect {
    // This undoes the letterbox: subtract the padding, divide by the scale, then shift by the
    // search-rect origin. For example, cx 320, w 100, padX 0, scale 0.5 and left 10 give
    // (270)/0.5+10 = 550.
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

private fun clippedRect(left: Double, top: Double, right: Double, bottom: Double, bounds: Rect): Rect {
    // Swapped corners are reordered, and right and bottom are clamped to at least left and top, so
    // width and height are never negative.
    val l = min(left, right).roundToInt().coerceIn(bounds.left, bounds.right)
    val t = min(top, bottom).roundToInt().coerceIn(bounds.top, bounds.bottom)
    val r = max(left, right).roundToInt().coerceIn(l, bounds.right)
    val b = max(top, bottom).roundToInt().coerceIn(t, bounds.bottom)
    return Rect(l, t, r, b)
}

private fun applyNms(detections: List<YoloRawDetection>): List<YoloRawDetection> {
    val selected = ArrayList<YoloRawDetection>()
    // Greedy per-class suppression: a box overlapping a kept box of the same class with IoU above
    // 0.45 is discarded. At most 20 boxes are kept.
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
    // Guards against division by zero when both rects are empty.
    return if (union <= 0) 0.0 else intersection.toDouble() / union.toDouble()
}
