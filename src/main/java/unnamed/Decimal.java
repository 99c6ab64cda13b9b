/*
 * Represents a decimal number as a long mantissa times ten to the power of a long exponent, so
 * mantissa 25 with exponent -2 stands for 0.25. toLong scales the value back to a whole number.
 * divide builds a new quotient by long division, one decimal digit at a time. It returns a copy
 * for a divisor equal to one and a copy of the shared infinity value for a zero divisor, and
 * neither operation changes the objects it is given.
 */
package unnamed;

public final class Decimal
{
   /**
    * divide returns copies of infinity and zero, never these shared objects themselves.
    */
   private static final Decimal infinity = new Decimal(Long.MAX_VALUE, Long.MAX_VALUE);
   private static Decimal zero = new Decimal();
   private static Decimal one = new Decimal(1);

   public Decimal()
   {
      exponent = 0;
      mantissa = 0;
   }

   public Decimal(long value)
   {
      mantissa = value;
      exponent = 0;
   }

   /**
    * A zero mantissa forces exponent 0, so zero has a single form; the copy constructor below
    * keeps the same rule.
    */
   private Decimal(long mantissa, long exponent)
   {
      this.mantissa = mantissa;
      if (this.mantissa == 0)
         this.exponent = 0;
      else
         this.exponent = exponent;
   }

   private Decimal(Decimal original)
   {
      mantissa = original.mantissa;
      if (mantissa == 0)
         exponent = 0;
      else
         exponent = original.exponent;
   }

   public final long toLong()
   {
      // A negative exponent truncates toward zero: mantissa 129 with exponent -2 becomes 12, then
      // 1.
      long exponent = this.exponent;
      long mantissa = this.mantissa;
      while (exponent != 0)
         if (exponent < 0)
         {
            mantissa /= 10L;
            ++exponent;
         }
         else
         {
            mantissa *= 10L;
            --exponent;
         }

      return mantissa;
   }

   public final Decimal divide(long divisor) 
   { 
      return divide(new Decimal(divisor, 0L)); 
   }

   public final Decimal divide(Decimal decimal)
   {
      boolean isOne;
      // Compares the divisor with one by bringing both to a common exponent; for example (10, -1)
      // against (1, 0) scales one's mantissa to 10 at exponent -1, and the mantissas then match.
      long divisorExp = decimal.exponent;
      long oneExp = one.exponent;
      long divisorMant = decimal.mantissa;
      long oneMant = one.mantissa;
      if(divisorMant == 0L && oneMant == 0L || divisorMant == oneMant && divisorExp == oneExp) 
      {
         isOne = true;
      }
      else 
      if(Math.abs(divisorExp - oneExp) > 20L) 
      {
         isOne = false;
      } 
      else 
      {
        long diff = divisorExp - oneExp;
        if (diff < -20L || diff > 20L)
            isOne = false;
        else
        {
            // normalize exponents
            while (divisorExp != oneExp)
                if (divisorExp > oneExp)
                {
                    // The limit is one hundredth of Long.MAX_VALUE, so multiplying by 10 stays within
                    // long.
                    if (Math.abs(divisorMant) < decimal.limit)
                    {
                        // scale up while it cannot overflow
                        divisorMant *= 10;
                        divisorExp--;
                    } else
                    {
                        // otherwise scale down the other side
                        oneMant /= 10;
                        oneExp++;
                    }
                } else
                if (divisorExp < oneExp)
                    if (Math.abs(oneMant) < decimal.limit)
                    {
                        oneMant *= 10;
                        oneExp--;
                    } else
                    {
                        divisorMant /= 10;
                        divisorExp++;
                    }
            isOne = divisorMant == oneMant;
        }
      }
      // dividing by one returns a copy
      if(isOne)
         return new Decimal(this);
      long exp = exponent;
      long divExp = decimal.exponent;
      long divMant = decimal.mantissa;
      if (divMant == 0L)
         return new Decimal(infinity);
      long remainder = mantissa;
      if (remainder == 0L)
         return new Decimal(zero);
      // Example 1 / 4: quotient 0 with remainder 10 at exp -1, then quotient 2 with remainder 20
      // at exp -2, then quotient 20 + 5 = 25 with remainder 0, giving 25 × 10^-2.
      long partial = 0L;
      long quotient;
      // long division, one decimal digit per step
      while (true)
      {
         quotient = partial + remainder / divMant;
         // 922337203685477580 is one tenth of Long.MAX_VALUE, so multiplying by 10 on the next
         // step stays within long.
         if ((remainder %= divMant) == 0L || Math.abs(quotient) > 922337203685477580L)
            break;
         if(Math.abs(remainder) > 922337203685477580L)
         {
            divMant /= 10L;
            divExp++;
         } else
         {
            remainder *= 10L;
            exp--;
         }
         partial = quotient * 10L;
      }

      Decimal result = new Decimal(quotient, exp - divExp);
      // Moves trailing zeros into the exponent, so 300 / 3 gives mantissa 100, which becomes 1
      // with exponent 2.
      if(result.mantissa != 0L) {
         while(result.mantissa % 10L == 0L) 
         {
            result.mantissa /= 10L;
            result.exponent++;
         }
      }
      return result;
   }

   private long mantissa;
   private long exponent;
   private long limit = 92233720368547758L;
}
