/*
 * Sign-in answer whose only content is the reward info, read through one getter.
 */
package net.fennora.sytaren.common.httpapi.response;

/**
 * Reward of a sign-in.
 */
public class SignInResponse {
    private UserRewardInfo user_reward_info;

    public UserRewardInfo getUser_reward_info() {
        return user_reward_info;
    }
}
