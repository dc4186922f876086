/*
 * Holds the account subscription and balance data. VSubscriptionCommand ids update separate groups
 * of fields: ciUpdate updates subscription, referrer and base URL; ciUpdateBalance updates balance
 * and currency; ciUpdateAffiliateReferrer updates the referrer alone. notifyChanged runs after
 * every command of that type.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command.*;

import java.util.Date;

public class VSubscriptions extends VObject {

    @Override
    protected void construct(VProxyServiceCommand vProxyServiceCommand) {

    }

    @Override
    public void dispatchCommand(CommandBase nextCommand) {
        if (nextCommand instanceof VSubscriptionCommand) {
            VSubscriptionCommand cmd = (VSubscriptionCommand)nextCommand;
            // Balance and currency are left untouched here. They change only through
            // ciUpdateBalance.
            if (cmd.commandId == CommandId.ciUpdate) {
                subscription = cmd.subscription;
                affiliate_referrer = cmd.affiliate_referrer;
                base_url = cmd.base_url;
            } else if (cmd.commandId == CommandId.ciUpdateBalance) {
                balance = cmd.balance;
                currency = cmd.currency;
            } else if (cmd.commandId == CommandId.ciUpdateAffiliateReferrer) {
                affiliate_referrer = cmd.affiliate_referrer;
            }
            notifyChanged();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[] {
                VSubscriptionCommand.class
        };
    }

    /**
     * One subscription as received from the command. status is a raw int, 0 by default, and
     * nothing in this class converts it to SubscriptionStatus.
     */
    public static class VSubscriptionItem {
        public String id;
        public String name;
        public String icon;
        public Date paidFrom;
        public Date paidTo;
        public int status = 0;
        public String textStatus;
        public String plan;
        public boolean view_self_connections_enabled;
        public boolean encrypt_local_history_enabled;
        public boolean encrypt_local_fs_enabled;

        /**
         * Values meant for comparison with plan.
         */
        public static final String PLAN_FREE = "free";
        public static final String PLAN_PRO = "pro";
    }

    public enum SubscriptionStatus {
        SubscriptionWaitingPayment,
        SubscriptionTrial,
        SubscriptionGranted,
        SubscriptionRunsOut,
        SubscriptionLoyality,
        SubscriptionError,
        SubscriptionReserved,
        SubscriptionClosed
    }

    /**
     * Replaced by reference on each ciUpdate, and null until the first one arrives.
     */
    public VSubscriptionItem subscription;
    public String affiliate_referrer;
    public String base_url;
    public double balance;
    public String currency;
}
