package com.dallatec.agent

/**
 * Class names by id and ids by lowercased name, from the model config.
 */
internal class YoloLabels(
    private val classNames: Map<Int, String>,
    private val classIds: Map<String, Int>,
) {
    // One past the highest known id, or 0 when the config names no classes.
    fun classCount(): Int = ((classNames.keys + classIds.values).maxOrNull() ?: -1) + 1

    // A blank name gives -1 (no restriction); an unknown name gives an id no class has.
    fun classIdForName(name: String): Int {
        if (name.isBlank()) return -1
        return classIds[name.trim().lowercase()] ?: Int.MAX_VALUE
    }

    // Ids without a label are reported by number.
    fun classNameForId(id: Int): String = classNames[id] ?: id.toString()
}
