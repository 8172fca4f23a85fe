package core.app.common.events

/**
 * The event bus that ReactCommunicator holds. Events to JavaScript go through sendEvent, so
 * nothing is dispatched through it yet.
 */
class EventDispatcher
