package com.rentedex.cap4.magic.p1000.v1;

public interface C00001000d59cda72a276820f27236daffdcdebd3 {
}
