package com.brinobex.elderly.general.ui.voicecall

// Content type used when list items declare none.
internal val NullContentType: (Any?) -> Any? = { null }
