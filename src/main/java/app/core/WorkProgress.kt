package app.core

import androidx.work.Data

// Holds a work spec id and its progress
class WorkProgress(@JvmField val workSpecId: String, @JvmField val progress: Data)
