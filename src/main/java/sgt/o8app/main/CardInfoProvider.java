package sgt.o8app.main;

/** The member card on offer in a game (message 7 hands it to the game): which game and group, its name, price and art. */
public class CardInfoProvider {
    private static final CardInfoProvider instance = new CardInfoProvider();

    public int gameId;
    public int groupId;
    public String cardName = "";
    public int cardPrice;
    public String cardExterior = "";
    public String cardBackground = "";
    public String cardInfo = "";
    public String cardMatchGuide = "";
    public String webCardExterior = "";
    public String webCardBackground = "";

    public static CardInfoProvider getInstance() {
        return instance;
    }
}
