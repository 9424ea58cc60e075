/**
 * Five named states of an action, with no data or behaviour.
 */
enum ActionState {
	MOVE,
	WAIT_TO_FIRE,
	FIRING,
	WAIT_TO_MOVE,
	IDLE,
}
