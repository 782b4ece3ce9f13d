/*
 * Lombok data body for the account-status request: user id, added flag and reason.
 */
package gg.ralvolin.accounts.Pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AccountStatus {
    String userId;
    boolean accountAdded;
    String reason;
}
