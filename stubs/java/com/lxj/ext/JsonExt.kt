// Stand-in for the toJson() extension of an unknown com.lxj.ext library: serializes through Gson.
package com.lxj.ext

import com.google.gson.Gson

fun Any?.toJson(): String = Gson().toJson(this)
