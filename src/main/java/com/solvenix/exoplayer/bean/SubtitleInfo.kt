/*
 * Holds a subtitle track's group index, track index and display name.
 */
package com.solvenix.exoplayer.bean

data class SubtitleInfo(val groupIndex: Int, val trackIndex: Int, val name:String)
