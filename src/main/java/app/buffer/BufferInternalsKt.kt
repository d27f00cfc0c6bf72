/*
 * Low-level helpers for a buffer stored as a ring of segments, where each segment holds data
 * between pos and limit and next links onward. Because the ring is circular, returning to head
 * means the data has run out. One helper compares bytes that may span segment boundaries, one
 * reads a line ending in LF or CRLF, and one walks an encoded trie to find which option the
 * buffered bytes start with.
 */
package app.buffer

import app.io.BufferSource
import app.io.SelectOptions
import app.io.Segment

@JvmField
val HEX_DIGITS =
  "0123456789abcdef".toByteArray()

/**
 * Compares bytes[1] up to bytesLimit - 1 with the data starting at segmentPos, moving to the next
 * segment when one ends. bytes[0] is never compared, so segmentPos must point where bytes[1] is
 * expected. The caller must also make sure enough data follows.
 */
fun Segment.rangeEquals(
  segmentPos: Int,
  bytes: ByteArray,
  bytesLimit: Int,
): Boolean {
  var segmentPos = segmentPos
  var seg = this

  var segment = seg.data
  var limit = seg.limit

  for (i in 1 until bytesLimit) {
    if (segmentPos == limit) {
      seg = seg.next!!

      segment = seg.data
      segmentPos = seg.pos
      limit = seg.limit
    }

    if (segment[segmentPos] != bytes[i]) return false
    segmentPos++
  }

  return true
}

/**
 * newline is the index of the '\n'. For "ab\r\n", newline is 3 and byte 2 is '\r', so 2 bytes
 * ("ab") are read and 2 skipped. For "ab\n", 2 bytes are read and 1 skipped. A newline of 0 yields
 * an empty string.
 */
fun BufferSource.commonReadUtf8Line(newline: Long): String {
  return when {
    newline > 0L && getByte(newline - 1L) == '\r'.code.toByte() -> {
      // Read everything until '\r\n', then skip the '\r\n'.
      val result = readString(newline - 1L, Charsets.UTF_8)
      skip(2L)
      result
    }

    else -> {
      // Read everything until '\n', then skip the '\n'.
      val result = readString(newline, Charsets.UTF_8)
      skip(1L)
      result
    }
  }
}

/**
 * Returns the index of the matched option. It returns -1 when nothing matches, and -2 when
 * selectTruncated is set and the data ran out mid-match. An empty buffer gives the same -1 or -2.
 */
fun BufferSource.selectPrefix(
  options: SelectOptions,
  selectTruncated: Boolean,
): Int {
  val head = head ?: return if (selectTruncated) -2 else -1
  var data = head.data
  var segmentPos = head.pos
  var limit = head.limit

  val trie = options.trie
  var seg: Segment? = head
  var nodeOffset = 0
  var prefixIndex = -1

  navigate@ while (true) {
    // Each node starts with two ints: scanOrSelect, then the index of an option that ends here, or
    // -1 if none. The deepest such index seen so far is what a mismatch returns.
    val scanOrSelect = trie[nodeOffset++]
    val possiblePrefixIndex = trie[nodeOffset++]
    if (possiblePrefixIndex != -1) prefixIndex = possiblePrefixIndex

    if (seg == null) break

    val nextStep: Int
    if (scanOrSelect < 0) {
      // Scan: compare a run of bytes against the trie.
      val end = nodeOffset + scanOrSelect * -1
      while (true) {
        val byte = data[segmentPos++].toInt() and 0xff
        if (byte != trie[nodeOffset++]) return prefixIndex
        val scanComplete = nodeOffset == end
        if (segmentPos == limit) {
          seg = seg!!.next!!
          segmentPos = seg.pos
          data = seg.data
          limit = seg.limit
          if (seg === head) {
            // Ran out of data before the scan completed.
            if (!scanComplete) break@navigate
            seg = null
          }
        }
        if (scanComplete) {
          // A next step of 0 or more is a final option index. A negative one is the negated offset
          // of the next node.
          nextStep = trie[nodeOffset]
          break
        }
      }
    } else {
      // Select: find the next byte among the trie's choices.
      val byte = data[segmentPos++].toInt() and 0xff
      // A select node of n lists n candidate bytes followed by n next steps. For example, with n =
      // 2 and the byte matching trie[o + 1], the next step is trie[o + 3].
      val end = nodeOffset + scanOrSelect
      while (true) {
        if (nodeOffset == end) return prefixIndex
        if (byte == trie[nodeOffset]) {
          nextStep = trie[nodeOffset + scanOrSelect]
          if (segmentPos == limit) {
            seg = seg!!.next!!
            segmentPos = seg.pos
            data = seg.data
            limit = seg.limit
            if (seg === head) {
              seg = null
            }
          }
          break
        }
        nodeOffset++
      }
    }

    if (nextStep >= 0) return nextStep
    nodeOffset = -nextStep
  }
  // This is reached only after the data runs out. A truncated selection reports -2, and otherwise
  // the longest complete prefix is returned.
  return when {
    selectTruncated -> -2
    else -> prefixIndex
  }
}
