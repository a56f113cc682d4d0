/*
 * Classifies a real's double value: 2 for NaN, 4 for positive zero, 3 for negative zero, 0 and 1
 * for positive and negative infinity, 5 for any other value. One shared instance comes from
 * getInstance.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractReal;

final class EXerBinaryReal extends EXerReal
{
    
    static EXerPrimitive c_primitive = new EXerBinaryReal();
    
    protected int detectSpecialValue(AbstractReal r)
    {
        double d = r.doubleValue();
        if(Double.isNaN(d))
            return 2;
        // Bits are compared because 0.0 == -0.0 is true for doubles; only the raw bits tell the
        // two zeros apart.
        if(Double.doubleToLongBits(d) == Double.doubleToLongBits(0.0D))
            return 4;
        if(Double.doubleToLongBits(d) == Double.doubleToLongBits(-0D))
            return 3;
        if(d == (1.0D / 0.0D))
            return 0;
        if(d == (-1.0D / 0.0D))
            return 1;
        else
            return 5;
    }
    
    static EXerPrimitive getInstance()
    {
        return c_primitive;
    }

}
