package gg.ralvolin.accounts.Pojo;

import lombok.Data;

/**
 * Answer of the user info call: the signed-in user's email and id, or an error code.
 */
@Data
public class UserInfoResponse {
    boolean success;
    String code;
    UserData userData;

    @Data
    public static class UserData {
        String email;
        String userId;
    }
}
