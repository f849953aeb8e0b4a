package response;

/** GetSpecialOffer.ashx reply: status 2 = an offer (its AdImage), 0 = none, 99 = error (message). */
public final class SpecialOfferResponse {
    private SpecialOfferResponse() {
    }

    public static class Data {
        public int status;
        public String message = "";
        public String adImage = "";
    }
}
