package gg.ralvolin.accounts.Pojo;

import lombok.Data;

/**
 * Answer of the token call: the tokens on success, an error code and message on failure.
 */
@Data
public class TokenRespone {
    boolean success;
    String code;
    String msg;
    String token;
    String refresh_token;
}
