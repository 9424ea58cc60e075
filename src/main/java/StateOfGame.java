/**
 * state of game
 */
enum StateOfGame {
	BOOT,
	OPENING,
	TITLE,
	STAGE_SELECT,
	BRIEFING,
	GAME,
	PAUSE,
	CONFIG_BRIEFING,
	CONFIG_PAUSE,
	CONFIG_REPLAY_SUCCESS,
	CONFIG_REPLAY_FAILURE,
	CREDIT,
	GAMEOVER,
	COMPLETE,
	TIMEOVER,
	SUCCESS,
	FAILURE,
	REPLAY_SUCCESS,
	REPLAY_FAILURE,
	/**
	 * The lone semicolon ends the constant list; the enum declares no further members.
	 */
	;
}
