package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * Tells that a task was launched; listeners may watch it.
 */
class NewTaskEvent(val task: Task2) : Event(TaskEvent.launchType())
