package biz.garrinex.game.cardgames.override;

public final class R {
    private R() {
    }
}
