/*
 * Adds startActivity to Activity and Fragment: each builds an explicit Intent for the target
 * Activity class, runs the optional block with that Intent as receiver to set extras or flags,
 * then launches it.
 */
package cn.velravel.common.kt

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

/**
 * 通用的启动页面方法
 *  如果T是Activity，使用startActivity（）启用，扩展Activity和Fragment
 **/
fun <T : Activity> Activity.startActivity(clazz: KClass<T>, block: (Intent.() -> Unit)? = null) {
    val intent = Intent(this, clazz.java)
    // 如果block！= null，则在框中执行操作
    block?.let { intent.it() }
    startActivity(intent)
}
fun <T : Activity> Fragment.startActivity(clazz: KClass<T>, block: (Intent.() -> Unit)? = null) {
    // The Fragment's host activity serves as the Intent's context.
    val intent = Intent(activity, clazz.java)
    // 如果block！= null，则在框中执行操作
    block?.let { intent.it() }
    startActivity(intent)
}
