package gg.ralvolin.accounts.Pojo;

import lombok.Data;

/**
 * Body of the token call: an auth code, or a refresh token with grant_type "refresh_token".
 */
@Data
public class TokenRequest {
    String client_id;
    String client_secret;
    String code;
    String grant_type;
    String token_type;
    String refresh_token;
}
