package com.rentedex.cap4.magic.manager;

public class MagicProviderInfo {
}
