/*
 * Writes Timber debug lines tagged with a class's simple name, marking the start and end of a
 * named event; Event subclasses carry only the name.
 */
package eu.jalvirix.cup_android.ui

import timber.log.Timber

class Logger private constructor(private val tag: String) {

    fun log(event: Event) = Timber.tag(tag).d("Start ${event.name}")

    fun logEnd(event: Event) = Timber.tag(tag).d("End ${event.name}")

    sealed class Event(val name: String) {
        class Init(name: String) : Event(name)
        class UpdatingUser(name: String) : Event(name)
    }

    companion object {
        fun forClass(clazz: Class<*>) = Logger(clazz.simpleName)
    }
}
