/*
 * Lombok-parsed auth reply: a success flag plus the code and token strings.
 */
package gg.ralvolin.accounts.Pojo;

import lombok.Data;

@Data
public class AuthResponse {
    boolean success;
    String code;
    String token;
    String id_token;
    String authorization_code;
}
