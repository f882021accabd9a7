package com.soldalix.localytics;

public final class R {
}
