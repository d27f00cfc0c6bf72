package app.core

import androidx.work.f_2

// Holds a work spec id and its progress
class WorkProgress(@JvmField val workSpecId: String, @JvmField val progress: f_2)
