/* Stand-in for the sign-in/exit SDK: the game's parameters. */
package cn.gundam.sdk.shell.open;

public class ParamInfo {
	private int gameId;
	private UCOrientation orientation;

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}
}
