/*
 * Finds where one or more image templates listed in a bundle's profile appear in a single screen
 * capture and reports the best hit in frame-relative coordinates. match reads the params, captures
 * one frame and turns the ratio ROI into a pixel rectangle. For each asset id it resolves the file
 * through profile.json, kept inside bundleDir, decodes it and runs a coarse grid search followed
 * by a local full-pixel refinement. Each position is scored with a sampled mean absolute
 * difference. The highest-scoring candidate is selected, and the call fails unless that score
 * reaches minScore.
 */
package com.dallatec.agent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class AndroidTemplateMatcher(
    private val bundleDir: File,
    private val screenFrameProvider: ScreenFrameProvider
) : TemplateMatcher {
    override fun match(node: JSONObject): JSONObject {
        val params = node.optJSONObject("params") ?: JSONObject()
        val assetIds = params.optJSONArray("assetIds") ?: JSONArray()
        // An empty or absent assetIds array fails before any screen capture.
        if (assetIds.length() == 0) return failure("vision.match assetIds must contain at least one image asset")
        val minScore = params.optDouble("minScore", 0.82).coerceIn(0.0, 1.0)
        // "gray" and "edge" (any case) both score on luma; every other value scores on RGB.
        val matchMode = params.optString("matchMode", "color").ifBlank { "color" }
        val roiJson = params.optJSONObject("roi") ?: fullRoi()

        val frame = screenFrameProvider.captureFrame()
        val searchRect = searchRectFromRoi(frame.width, frame.height, roiJson)
        // searchRectFromRoi never returns less than one pixel, so this rejects ROIs that collapse
        // to a single row or column.
        if (searchRect.width() <= 1 || searchRect.height() <= 1) return failure("vision.match roi is empty")

        val candidates = mutableListOf<TemplateMatchCandidate>()
        for (index in 0 until assetIds.length()) {
            val assetId = assetIds.optString(index).trim()
            // Blank ids are skipped; if all are blank no candidate exists and the check after the
            // loop fails.
            if (assetId.isBlank()) continue
            // A missing or undecodable asset aborts the whole call rather than skipping that
            // template.
            val asset = resolveProfileAsset(assetId) ?: return failure("Image asset is missing: $assetId")
            val template = BitmapFactory.decodeFile(asset.file.absolutePath)
                ?: return failure("vision.match template image is not readable: $assetId")
            candidates += matchTemplate(frame, searchRect, template, asset, matchMode, minScore)
        }
        if (candidates.isEmpty()) return failure("vision.match did not run any template")
        // candidates is non-empty here, so maxByOrNull returns a value; on equal scores the first
        // listed asset wins.
        val best = candidates.maxByOrNull { it.score }!!
        // Selection compares asset ids, so a repeated id marks every copy as selected.
        val selectedCandidates = candidates.map { it.copy(selected = it.assetId == best.assetId) }
        // On a miss the per-template scores are not returned, only the failure message.
        if (best.score < minScore) return failure("vision.match did not match")
        return JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put("best", candidateJson(best.copy(selected = true), frame.width, frame.height))
                    .put("items", JSONArray(selectedCandidates.map { candidateJson(it, frame.width, frame.height) }))
            )
    }

    private fun matchTemplate(
        frame: Bitmap,
        searchRect: Rect,
        template: Bitmap,
        asset: TemplateAsset,
        matchMode: String,
        minScore: Double
    ): TemplateMatchCandidate {
        // A template larger than the search area cannot fit anywhere, so it yields a zero-score,
        // never-matched 1x1 placeholder at the ROI's top-left.
        if (template.width > searchRect.width() || template.height > searchRect.height()) {
            return TemplateMatchCandidate(asset.id, asset.name, asset.file.absolutePath, 0.0, false, false, Rect(searchRect.left, searchRect.top, searchRect.left + 1, searchRect.top + 1), matchMode)
        }

        val templatePixels = IntArray(template.width * template.height)
        val framePixels = IntArray(frame.width * frame.height)
        template.getPixels(templatePixels, 0, template.width, 0, 0, template.width, template.height)
        frame.getPixels(framePixels, 0, frame.width, 0, 0, frame.width, frame.height)
        // Sampling keeps roughly 2048 template pixels: a 100x100 template gives
        // sqrt(10000/2048)≈2.2, rounded to 2, so every second row and column is compared.
        val sampleStep = max(1, sqrt(templatePixels.size / 2048.0).roundToInt())
        // The coarse step aims at about 12000 grid positions: a 1080x1920 area with a 100x100
        // template has 981*1821 positions, and sqrt(148.9)≈12.2 gives a step of 12.
        val coarseStep = max(1, sqrt((searchRect.width() - template.width + 1) * (searchRect.height() - template.height + 1) / 12_000.0).roundToInt())
        var bestX = searchRect.left
        var bestY = searchRect.top
        // Starting at -1 guarantees the first evaluated position becomes the best, since scores
        // are at least 0 for in-range pixels.
        var bestScore = -1.0
        val maxX = searchRect.right - template.width
        val maxY = searchRect.bottom - template.height
        fun evaluate(x: Int, y: Int) {
            val score = templateScore(framePixels, frame.width, templatePixels, template.width, template.height, x, y, sampleStep, matchMode.equals("gray", true) || matchMode.equals("edge", true))
            // Strict comparison keeps the earliest evaluated position when scores tie.
            if (score > bestScore) {
                bestScore = score
                bestX = x
                bestY = y
            }
        }
        for (y in searchRect.top..maxY step coarseStep) {
            for (x in searchRect.left..maxX step coarseStep) evaluate(x, y)
            // When the step does not land exactly on maxX, the right edge column is evaluated as
            // well.
            if ((maxX - searchRect.left) % coarseStep != 0) evaluate(maxX, y)
        }
        // The same applies to the bottom row, including the bottom-right corner.
        if ((maxY - searchRect.top) % coarseStep != 0) {
            for (x in searchRect.left..maxX step coarseStep) evaluate(x, maxY)
            evaluate(maxX, maxY)
        }
        // Refinement scans every pixel within one coarse step of the coarse best, clamped to valid
        // positions; a step of 12 means up to 25x25 = 625 evaluations.
        val refineRadius = max(1, coarseStep)
        val refineLeft = max(searchRect.left, bestX - refineRadius)
        val refineTop = max(searchRect.top, bestY - refineRadius)
        val refineRight = min(maxX, bestX + refineRadius)
        val refineBottom = min(maxY, bestY + refineRadius)
        for (y in refineTop..refineBottom) for (x in refineLeft..refineRight) evaluate(x, y)

        return TemplateMatchCandidate(
            assetId = asset.id,
            assetName = asset.name,
            templatePath = asset.file.absolutePath,
            score = bestScore.coerceIn(0.0, 1.0),
            matched = bestScore >= minScore,
            selected = false,
            rect = Rect(bestX, bestY, bestX + template.width, bestY + template.height),
            matchMode = matchMode
        )
    }

    /**
     * Returns 1 minus the mean per-sample difference scaled by 255, ignoring alpha. For example, a
     * pure red template pixel against black in color mode differs by 255/3 = 85, giving 1 - 85/255
     * ≈ 0.667, while identical pixels give 1.0.
     */
    private fun templateScore(
        framePixels: IntArray,
        frameWidth: Int,
        templatePixels: IntArray,
        templateWidth: Int,
        templateHeight: Int,
        x: Int,
        y: Int,
        sampleStep: Int,
        grayMode: Boolean
    ): Double {
        var diff = 0.0
        var count = 0
        for (ty in 0 until templateHeight step sampleStep) {
            for (tx in 0 until templateWidth step sampleStep) {
                val templatePixel = templatePixels[ty * templateWidth + tx]
                // Positions never exceed maxX and maxY, so the template always lies inside the
                // frame here.
                val framePixel = framePixels[(y + ty) * frameWidth + x + tx]
                diff += if (grayMode) {
                    abs(luma(templatePixel) - luma(framePixel)).toDouble()
                } else {
                    (abs(Color.red(templatePixel) - Color.red(framePixel)) +
                        abs(Color.green(templatePixel) - Color.green(framePixel)) +
                        abs(Color.blue(templatePixel) - Color.blue(framePixel))) / 3.0
                }
                count += 1
            }
        }
        if (count == 0) return 0.0
        return 1.0 - (diff / (count * 255.0))
    }

    /**
     * Positions are divided by the frame size, so a rect centered at x 540 in a 1080-wide frame
     * reports center x 0.5; matchScale stays 1.0 because no scaled search is performed.
     */
    private fun candidateJson(candidate: TemplateMatchCandidate, frameWidth: Int, frameHeight: Int): JSONObject =
        JSONObject()
            .put("assetId", candidate.assetId)
            .put("assetName", candidate.assetName)
            .put("selected", candidate.selected)
            .put("matched", candidate.matched)
            .put("score", candidate.score)
            .put(
                "center",
                JSONObject()
                    .put("x", candidate.rect.centerX().toDouble() / frameWidth)
                    .put("y", candidate.rect.centerY().toDouble() / frameHeight)
            )
            .put(
                "rect",
                JSONObject()
                    .put("x", candidate.rect.left.toDouble() / frameWidth)
                    .put("y", candidate.rect.top.toDouble() / frameHeight)
                    .put("width", candidate.rect.width().toDouble() / frameWidth)
                    .put("height", candidate.rect.height().toDouble() / frameHeight)
            )
            .put("templatePath", candidate.templatePath)
            .put("matchMode", candidate.matchMode)
            .put("matchScale", 1.0)

    /**
     * Rereads profile.json on each call; a missing file, invalid JSON, no assets array or no entry
     * with the id all return null. Only the first entry with the id is used, with templatePath as
     * a fallback for path and the id as a fallback for name.
     */
    private fun resolveProfileAsset(assetId: String): TemplateAsset? {
        val profileFile = File(bundleDir, "profile.json")
        if (!profileFile.isFile) return null
        val profile = try {
            JSONObject(profileFile.readText())
        } catch (_: Exception) {
            return null
        }
        val assets = profile.optJSONArray("assets") ?: return null
        for (index in 0 until assets.length()) {
            val asset = assets.optJSONObject(index) ?: continue
            if (asset.optString("id") != assetId) continue
            val path = asset.optString("path").ifBlank { asset.optString("templatePath") }
            val file = resolveBundleFile(path) ?: return null
            return TemplateAsset(assetId, asset.optString("name").ifBlank { assetId }, file)
        }
        return null
    }

    /**
     * Canonicalizing resolves ".." and symlinks before the containment check, so "../x.png"
     * returns null. Appending the separator stops a sibling directory whose name starts with the
     * bundle directory's name from passing the check.
     */
    private fun resolveBundleFile(path: String): File? {
        if (path.isBlank()) return null
        val file = File(path)
        val resolved = (if (file.isAbsolute) file else File(bundleDir, path)).canonicalFile
        val root = bundleDir.canonicalFile.absolutePath
        if (resolved.absolutePath != root && !resolved.absolutePath.startsWith(root + File.separator)) return null
        return resolved
    }

    /**
     * With a 1080x1920 frame and roi x 0.5, y 0, width 0.75, height 0.5, the result is left 540,
     * top 0, right 1350 clamped to 1080, and bottom 960.
     */
    private fun searchRectFromRoi(frameWidth: Int, frameHeight: Int, roi: JSONObject): Rect {
        val x = ratioValue(roi, "x", 0.0)
        val y = ratioValue(roi, "y", 0.0)
        val width = ratioValue(roi, "width", 1.0)
        val height = ratioValue(roi, "height", 1.0)
        val left = (frameWidth * x).roundToInt().coerceIn(0, frameWidth - 1)
        val top = (frameHeight * y).roundToInt().coerceIn(0, frameHeight - 1)
        val right = ((x + width) * frameWidth).roundToInt().coerceIn(left + 1, frameWidth)
        val bottom = ((y + height) * frameHeight).roundToInt().coerceIn(top + 1, frameHeight)
        return Rect(left, top, right, bottom)
    }

    private fun ratioValue(roi: JSONObject, key: String, fallback: Double): Double {
        return roi.optDouble(key, fallback).coerceIn(0.0, 1.0)
    }

    /**
     * Integer weights 299/587/114 sum to 1000, so white maps to 255 and black to 0.
     */
    private fun luma(pixel: Int): Int = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000

    private fun fullRoi(): JSONObject = JSONObject().put("x", 0).put("y", 0).put("width", 1).put("height", 1)

    /**
     * Every failure has this shape: success false plus error.message.
     */
    private fun failure(message: String): JSONObject =
        JSONObject().put("success", false).put("error", JSONObject().put("message", message))
}
