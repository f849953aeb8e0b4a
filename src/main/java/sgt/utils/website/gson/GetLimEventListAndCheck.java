package sgt.utils.website.gson;

import java.util.List;

/** GetLimEventListAndCheck.ashx's reply, bound with Gson: the result code and the limited gift packs. */
public class GetLimEventListAndCheck {
    public static class ResponseData {
        public int ResultCode;
        public List<LimGiftPackList> LimGiftPackList;

        /** One limited gift pack of an event. */
        public static class LimGiftPackList {
            public int EventID;
            public String Name;
            public long Price;
            public String EndDate;
        }
    }
}
