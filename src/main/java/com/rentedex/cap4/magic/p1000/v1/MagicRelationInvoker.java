package com.rentedex.cap4.magic.p1000.v1;

public interface MagicRelationInvoker {
}
