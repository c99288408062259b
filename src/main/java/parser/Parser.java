package parser;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.question.random.SignificantDouble;

import ia_math.IACertainNaNException;
import ia_math.IAException;
import ia_math.IAMath;
import ia_math.RealInterval;

import java.io.Serializable;
import java.util.Random;
import java.util.Vector;

public class Parser implements Cloneable, Serializable {

/**
 * For Serialization
 */
private static final long serialVersionUID = 1; 

/* data fields */

protected Token op = new Token("0", number);  //op is actually op, variable, or number
protected Parser left = null;  
protected Parser right = null;

/* static constants */

public static final int DEFAULT_MODE = 0;
public static final int MULTI_CHAR_PER_VAR = 1; //Treats a run of letters such as 'abc' as one variable instead of the product a*b*c
public static final int USE_RESTRICTED_FUNCTIONS = 2; //Allows only the functions in RESTRICTED_FUNCTIONS; the other known functions are rejected.
public static final int USE_PLUS_OR_MINUS_OPERATOR = 4; //This allows the parser to use '?' (+/-) as an operator.


/**
 * Matching is exact and case-sensitive, so "PI" is not a constant. A word starting with one of
 * these words is cut there.
 */
static final String[][] CONSTANTS = {{"Pi","Pi"},{"pi","Pi"},{"infinity","Infinity"},{"theta","Theta"},{"e","e"}}; //[0] is the word, [1] is the symbol in the parser. No spaces

private static final String[] FULL_FUNCTIONS =    //NO SPACES!
   {"EXP","sin","cos","tan","hypsin","hypcos","hyptan","hypsec","hypcsc","hypcot","archypsin","archypcos","archyptan","archypsec","archypcsc","archypcot","log","ln","abs","sqrt","arcsin","arccos","arctan","arcsec","arccsc","arccot","asin","acos","atan","sec","csc","cot"};

private static final String[] RESTRICTED_FUNCTIONS =    //NO SPACES!
   {"sqrt"};


/* type strings */
protected static final String number = "number";
protected static final String variable = "variable";
protected static final String operator = "operator";
protected static final String unary = "unary";
protected static final String function = "function";
protected static final String openParen = "(";
protected static final String closeParen = ")";
protected static final String constant = "constant"; //Pi

/* IA constants */
private static final RealInterval NEG_ONE_TO_ONE = new RealInterval(-1.0,1.0);
private static final RealInterval ONE_TO_ONE = new RealInterval(1.0,1.0);
private static final RealInterval LOG_TEN = ia_math.IAMath.log(new RealInterval(10.0,10.0));

/* sampling parameters for the random-point equality checks */
private static int TRIALS = 100000;
private static int HITS = 14;
private static int SAMPLES = 100;
private static double DIST_center = 0.0;
private static double DIST_deviation = 10.0;


//constructors
public Parser () {}

public Parser(Parser p, char m, Parser q) {
   if (p==null || q==null) {
	  throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.InvalidBinaryOperation", new Object[]{Character.valueOf(m)}));
   }
   // op is set directly, so a '?' node can be built here without USE_PLUS_OR_MINUS_OPERATOR. A
   // null operand throws before anything is assigned.
   switch (m) {   //Use op directly as the tokenizer need not be called
   case '+': op = new Token("+",operator); break;
   case '-': op = new Token("-",operator); break;
   case '*': op = new Token("*",operator); break;
   case '/': op = new Token("/",operator); break;
   case '?': op = new Token("?",operator); break; // '?' corresponds to '+/-'
   case '^': op = new Token("^",operator); break;
   }
   left = p;
   right = q;
}

/**
* Constructor that simply calls Parser(f,DEFAULT_MODE).  See documentation to that constructor for details.
*/
public Parser(String f) {
	this(f,DEFAULT_MODE);
}

/**
* Constructor. Constructs a Parser object given a formula string.
* @param formula The formula's string representation.
* @param mode The parser mode (a combination of the mode constants above).
*/
public Parser(String formula, int mode) {
   buildTree(tokenize(formula,mode));
}

//put the appropriate subtokens and sub-Parsers to their fields.
void buildTree(Token[] tokenList) {
   int breakPos = -1;
   int parCount = 0;
   int lastPrecedence = -1;

   left = null;
   right = null;

   if (tokenList == null || tokenList.length == 0) {
      throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.NoSymbolsInFormula"));
   }
   // Only top-level operators count, with parentheses tracked by parCount, and the one with the
   // highest precedence value is kept. ">=" lets the rightmost of equal values win, so a-b-c and
   // 2^3^2 group from the left as (a-b)-c and (2^3)^2.
   for (int i=0; i<tokenList.length; i++) {
      // Token types are compared with ==, so a type must be one of the shared string constants
      // above, never an equal string built elsewhere.
      if (tokenList[i].type == openParen) parCount++;
      else if (tokenList[i].type == closeParen) parCount--;
      else if (parCount == 0 && tokenList[i].type == operator) {
         int currentPrecedence = operatorPrecedence(tokenList[i]);
         if (currentPrecedence >= lastPrecedence) {
            breakPos = i;
            lastPrecedence = currentPrecedence;
         }
      }
   }

   try {   
		if (parCount > 0) throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.NonMatchingParentheses", new Object[]{tokenListToString(tokenList)}));
      	else if (parCount < 0) throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.NotMatchingParentheses", new Object[]{tokenListToString(tokenList)}));
		else if (tokenList[0].type == unary && lastPrecedence <= operatorPrecedence(tokenList[0])) {
			if (tokenList[0].text.equals("-")) {
				op = tokenList[0];
				// super.clone() is used only to get a fresh node. buildTree clears left and right,
				// and every path that does not throw assigns op, so nothing of this node stays in
				// the child.
				right = (Parser)super.clone();
				right.buildTree(arrayCut(tokenList,1,tokenList.length-1));
			}
			else buildTree(arrayCut(tokenList,1,tokenList.length-1));
		}
		else if (breakPos > 0) {
	        left = (Parser)super.clone();
	        left.buildTree(arrayCut(tokenList,0,breakPos-1));
	  
	        op = tokenList[breakPos];  //op is a Token
	  
	        right = (Parser)super.clone();
	        right.buildTree(arrayCut(tokenList, breakPos+1,tokenList.length-1));
     	} 
	    else {
	    	if (tokenList.length == 1 && (tokenList[0].type == variable || tokenList[0].type == number || tokenList[0].type == constant)) {
				op = tokenList[0];
			} else if(tokenList[0].type == openParen &&
			   tokenList[tokenList.length-1].type == closeParen) {
				// Outer parentheses are stripped only when no operator sits at top level, since
				// "(a)+(b)" was already split above. "()" reaches arrayCut with an empty slice and
				// fails there.
				buildTree(arrayCut(tokenList,1,tokenList.length-2));
			} else if(tokenList[0].type == function) {
				op = tokenList[0];
				right = (Parser)super.clone();
				right.buildTree(arrayCut(tokenList,1,tokenList.length-1));
			} else {
				throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.ProblemWithExpression", new Object[]{tokenListToString(tokenList)}));
			}
		}  
   } catch (CloneNotSupportedException e) {
      throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.ShouldNeverHappen"));
   }
}

/** return a slice of a1 with the properties: result[] = a1[i], a1[i+1], ..., a1[j] */
private static Token[] arrayCut(Token[] a, int i, int j) {
   // An empty slice is treated as a syntax error, so "x+", "()" and a function name with no
   // argument are rejected here.
   if (j-i+1 <= 0) throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.ProblemWithExpression", new Object[]{tokenListToString(a)}));
   Token[] r = new Token[j-i+1];
   for(int k=0; k<j-i+1; k++) r[k] = a[k+i];
   return r;
}

/**
 * Returns a copy of this parser.
 * @return A copy of this parser.
 */
public Object clone() throws CloneNotSupportedException {
   // Deep copy: the op token and both subtrees are cloned, unlike the shallow super.clone() used
   // while building.
   Parser p = (Parser)super.clone();
   p.op = (Token)p.op.clone();
   p.left = p.left == null ? null : (Parser)p.left.clone();
   p.right = p.right == null ? null : (Parser)p.right.clone();
   return p;
}

//Substitutes the Parser f in place of Parser variable x in p
//Left as static, though doesn't need to be.
static boolean destructiveSubstitute(String x, Parser p, Parser f) {
   if (p == null) return false;
   if (p.op.type == variable && p.op.text.equals(x)) {
	  Parser g;
	  try {
		 g = (Parser)f.clone();
	  } catch (CloneNotSupportedException e) {
		 return false;
	  }
	  p.op = g.op;
	  p.left = g.left;
	  p.right = g.right;
	  return true;
   }
   return destructiveSubstitute(x,p.left,f) | destructiveSubstitute(x,p.right,f);
}

//Note that this is always the correct answer
/**
 * Uses interval arithmetic comparison to see if the user's expression is equal to this correct expression. (This compares the expressions Mod R).
 * @param p The user's expression interpreted as a Parser object.
 * @return true if the user's expression is equal to this correct expression.
 * @exception UnableToGradeException unable to grade the question.
 */
public boolean equals(Object p) {
	if (!(p instanceof Parser)) return false;
	
	Parser user = (Parser)p;
	// this is the correct answer and p is the user's. The roles are not symmetric, because only
	// samples where this is defined count toward SAMPLES.
	Parser corr = this;
	
	Random rand = new Random();
	RealInterval user_val = new RealInterval();
	RealInterval corr_val = new RealInterval();
	
	// Both sides are evaluated over the union of their variables, so a variable found in only one
	// of them still gets a value.
	String[] vars = stringArrayUnion(corr.getVariables(),user.getVariables()); // returns the union
	int n = vars.length;  // number of variables
	double[] values = new double[n];
	int samples = 0; //Samples where the correct answer is defined
	int hits = 0;
	// Sampling stops at 14 hits, at 100 samples where the correct answer is defined, or after
	// TRIALS-1 draws. Each variable gets its own Gaussian value with mean 0 and deviation 10.
	for (int i=1; i<TRIALS && hits<HITS && samples<SAMPLES; i++) {
		for (int j=0; j<n; j++) {
			values[j] = DIST_center + DIST_deviation*rand.nextGaussian();
		}
		
		int user_exists = 1; //1 means is defined, and ==0 means undefined, and == -1 means there is no value here
		//GRADE USER
		try {
			user_val = (RealInterval) user.eval(vars,values);		
		} catch (Exception e) {
			if (e instanceof IACertainNaNException) {
				user_exists = -1;
			} else {
				user_exists = 0;
			}
		}
			
		//GRADE EXPECTED
		int corr_exists = 1; //1 means is defined, and ==0 means undefined, and == -1 means there is no value here		
		try {		
			corr_val = (RealInterval) corr.eval(vars,values);
		} catch (Exception e) {
			if (e instanceof IACertainNaNException) {
				corr_exists = -1;
			} else {
				corr_exists = 0;
			}
		}
		
		if (corr_exists == 1) samples++;
		//DECISION TIME
		if (user_exists == 1 && corr_exists == 1) {
			try {
				IAMath.intersect(user_val,corr_val);  //throws exception if no intersection
			} catch (IAException e) {
				return false;
			}
			
			//count a hit only if the user's interval is not much wider than the correct one
			double w = IAMath.width(user_val);
			// A hit needs the user's interval to be no wider than twice the correct one, or at
			// most 0.1% of the correct midpoint's magnitude plus 0.001. With a correct value of
			// exactly 50 (width 0), a user width up to 0.051 still counts.
			if (w <=  2.0*IAMath.width(corr_val) || w <= 0.001*Math.abs(IAMath.midpoint(corr_val).lo()) + 0.001) hits++; //We may count this as a hit
			
		} else if (user_exists*corr_exists == -1) { //one is defined where the other certainly is not, no need to keep going
			// The codes multiply to -1 only when one side is defined and the other is certainly
			// NaN. A 0 from any other exception on either side only skips the sample.
			return false;
		}
		
	}
	// Too few hits does not give false. It throws UnableToGradeException, so callers of equals
	// must expect it.
	if (hits >= HITS) return true;
	throw new UnableToGradeException(MessageUtils.getMessage("Parser.Error.UnableToGrade"));
}

//Note that this is always the correct answer
/** This dumbs down some of the equality checking to look only at digits to the left of the decimal point and within 'digits' * correct digits. 'digits' should be greater than 0.
 *  Uses interval arithmetic comparison to see if the user's expression is equal to this correct expression. (This compares the expressions Mod R).
 * @param p The user's expression interpreted as a Parser object.
 * @return true if the user's expression is equal to this correct expression.
 * @exception UnableToGradeException unable to grade the question.
 */
public boolean equalsSigDig(Object p, int digits) {
	if (!(p instanceof Parser)) return false;
	
	Parser user = (Parser)p;
	Parser corr = this;
	
	Random rand = new Random();
	RealInterval user_val = new RealInterval();
	RealInterval corr_val = new RealInterval();
	
	String[] vars = stringArrayUnion(corr.getVariables(),user.getVariables()); // returns the union
	int n = vars.length;  // number of variables
	double[] values = new double[n];
	int samples = 0; //Samples where the correct answer is defined
	int hits = 0;
	for (int i=1; i<TRIALS && hits<HITS && samples<SAMPLES; i++) {
		for (int j=0; j<n; j++) {
			// Sample points pass through SignificantDouble with digits+1. When digits > 0, each
			// end of both result intervals passes through it with digits. Everything else matches
			// equals.
			values[j] = (new SignificantDouble(digits+1,DIST_center + DIST_deviation*rand.nextGaussian())).getX(); 
		}
		
		int user_exists = 1; //1 means is defined, and ==0 means undefined, and == -1 means there is no value here
		//GRADE USER
		try {
			user_val = (RealInterval) user.eval(vars,values);
			if (digits > 0) user_val = new RealInterval((new SignificantDouble(digits,user_val.lo())).getX(),(new SignificantDouble(digits,user_val.hi())).getX()); 		
		} catch (Exception e) {
			if (e instanceof IACertainNaNException) {
				user_exists = -1;
			} else {
				user_exists = 0;
			}
		}
			
		//GRADE EXPECTED
		int corr_exists = 1; //1 means is defined, and ==0 means undefined, and == -1 means there is no value here		
		try {		
			corr_val = (RealInterval) corr.eval(vars,values);
			if (digits > 0) corr_val = new RealInterval((new SignificantDouble(digits,corr_val.lo())).getX(),(new SignificantDouble(digits,corr_val.hi())).getX()); 
		} catch (Exception e) {
			if (e instanceof IACertainNaNException) {
				corr_exists = -1;
			} else {
				corr_exists = 0;
			}
		}
		
		if (corr_exists == 1) samples++;
		//DECISION TIME
		if (user_exists == 1 && corr_exists == 1) {
			try {
				IAMath.intersect(user_val,corr_val);  //throws exception if no intersection
			} catch (IAException e) {
				return false;
			}
			
			//count a hit only if the user's interval is not much wider than the correct one
			double w = IAMath.width(user_val);
			if (w <=  2.0*IAMath.width(corr_val) || w <= 0.001*Math.abs(IAMath.midpoint(corr_val).lo()) + 0.001) hits++; //We may count this as a hit
			
		} else if (user_exists*corr_exists == -1) { //one is defined where the other certainly is not, no need to keep going
			return false;
		}
		
	}
	if (hits >= HITS) return true;
	throw new UnableToGradeException(MessageUtils.getMessage("Parser.Error.UnableToGrade"));
	
}

/**
* Alters the tree structure of a parser so that it forms a "simplified" version of the expression.
*/
public void simplify() {
   // Post-order, so each rule below sees children that are already folded. The rules rewrite this
   // node in place, sometimes by lifting a child's op, left and right into it.
   if (left != null) left.simplify();
   if (right != null) right.simplify();
   if (op.type == unary) {
		if (right.op.type == number) {
			double x = Double.parseDouble(right.op.text);
			op.type = number;
			op.text = "" + (-x);
			left = null;
			right = null;
			return;
		}
	} else if (op.type == operator) {
      // Two number operands fold only for + - * and /. A power of two numbers is left as it is.
      if (left.op.type == number && right.op.type == number) {
         if (op.text.equals("+") || op.text.equals("-") || op.text.equals("*")) {
		    // eval(0) is the double overload, which returns the midpoint of the result interval,
		    // so the folded number is a plain decimal string.
		    String s = "" + eval(0);
            op.type = number;
            op.text = s;
            left = null;
            right = null;
            return;
		 } else if (op.text.equals("/")) {
			double x = Double.parseDouble(left.op.text);
			double y = Double.parseDouble(right.op.text);
			if (x == 0) { //save time, simplify to 0
				op.type = number;
				op.text = "0";
				right = null;
				left = null;
				return;
			}
			
			boolean negativeQuotient = false; //track whether or not the quotient is negative
			//The goal in this section is to ensure the resulting charAt(0) != '-' if possible
			
			//The following two conditionals ensure that the denominator is always positive
			if (y < 0) {
				x = -x;
				y = -y;	
			}
			
			if (x < 0) { //this will transfer any negatives in the numerator over to the final answer
				x = -x;
				negativeQuotient = true;
			}
			
			// Reduction applies only when both values are whole. Otherwise the sign-normalized
			// values are written back as they are.
			left.op.value = null;
			right.op.value = null;
			if (x == (int)x && y == (int) y) { //if we can simplify a fraction
				int a = (int) x;
				int b = (int) y;
				int d = MathTools.gcd(a,b);
				a /= d;
				b /= d;
				
				if (b == 1) { //the denominator in the fraction has disappeared
					a = negativeQuotient ? -a : a;
					op = new Token("" + a,number);
					left = null;
					right = null;
					return;
				} else { //there is still a fraction, but we can simplify it
					left.op.text = "" + a;
					right.op.text = "" + b;
				}
			} else {  //the fraction does not have an evident GCD
				left.op.text = "" + x;
				right.op.text = "" + y;				
			}
			
			if (negativeQuotient) { //if negative, slap a negative infront of the entire thing
				try {
					// The deep clone keeps the fraction as the operand while this node becomes a
					// unary minus over it.
					Parser p = (Parser) this.clone(); //keep around this fraction
					op = new Token("-",unary);
					right = p;
					left = null;			
				} catch (CloneNotSupportedException e) {}
			}
			
			return;
		 }
      } else if (op.text.equals("+")) {
		 // x+(-3) becomes x-3, and x+0 becomes x. Any other numeric right operand ends the rules
		 // here.
		 if (right.op.type == number) {
		 	 double x = Double.parseDouble(right.op.text);
		 	 if (x < 0) {
				op.text = "-";
				right.op.text = ((Double)(-x)).toString();
				return;
			 } else if (x == 0) {
				op = left.op;
				right = left.right;
				left = left.left;
				return;
			 } else
				 return;
		 } else if (left.op.type == number) {
			 double x = Double.parseDouble(left.op.text);
			 if (x == 0) {
				 op = right.op;
				 left = right.left;
				 right = right.right;
				 return;
			 }
		 } else if (right.op.type == unary) { //simplify a + -b to be a - b
		 	op.text = "-";
			right.op = right.right.op;
			right.left = right.right.left;
			right.right = right.right.right;
			return;
		 }
      } else if (op.text.equals("-")) {
		 if (right.op.type == number) {
		 	 double x = Double.parseDouble(right.op.text);
		 	 if (x < 0) {
				op.text = "+";
				right.op.text = ((Double)(-x)).toString();
				return;
			 } else if (x == 0) {
				op = left.op;
				right = left.right;
				left = left.left;
				return;
			 } else
				 return;
		 } else if (left.op.type == number) {
			 double x = Double.parseDouble(left.op.text);
			 if (x == 0) {
				 // 0-x reuses this token as a unary minus. left stays in place, but unary
				 // evaluation and printing read only right.
				 op.type = unary;
				 op.text = "-";
				 return;
			 }
		 } else if (right.op.type == unary) { //simplify a - -b to be a + b
		 	op.text = "+";
			right.op = right.right.op;
			right.left = right.right.left;
			right.right = right.right.right;
			return;
		 }
      } else if (op.text.equals("*")) {
		 // Factors are swapped so the number is on the left. Then 0 folds to 0, -1 becomes a unary
		 // minus, 1 leaves the other factor, and other negatives move out front, so x*-3 becomes
		 // -(3.0*x).
		 if (left.op.type != number && right.op.type == number) {
			Parser p = left; //switch sides so that left will have the number
			left = right;
			right = p;
		 }
		 if (left.op.type == number) {
			double x = Double.parseDouble(left.op.text);
			if (x == 0) {
				op.type = number;
				op.text = "0";
				right = null;
				left = null;
				return;
			} else if (x == -1) {
				op.type = unary;
				op.text = "-";
				left = null;
				return;
			} else if (x == 1) {
				op = right.op;
				left = right.left;
				right = right.right;
				return;
			} else if (x < 0) { //try to remove negatives out front
				Parser p;
				try {
					p = (Parser) clone();  //keep the product already here
				} catch (Exception e) {
					return;
				} 
				p.left.op.text = "" + (-x);
				op = new Token("-",unary);
				right = p;
				left = null;
				return;
			} else { //if positive, don't do anything
				return;
			}
		 }
	  }
   }
}

/**
 * Compares the expression trees of two parsers
 * @return true if and only if their expressions trees are exactly identical, up to simplification.
 */
public boolean equalsTree(Parser p) {
    // Both trees are simplified in place before comparing, so the call changes the argument and
    // this.
    if (p == null) return false;
    p.simplify();
    simplify();
    return recursiveEqualsTree(p);
}

private boolean recursiveEqualsTree(Parser p) {
    if (!op.type.equals(p.op.type)) return false;
    if (op.type == number) {
		// Numbers compare by value, so "2" and "2.0" are equal.
		if (Double.parseDouble(op.text) == Double.parseDouble(p.op.text))
			return true;
		else
			return false;
	}

	// A difference with a numeric right operand is compared, on a clone, as a sum with that number
	// negated, so a-3 matches a+(-3).
	if (op.text.equals("+") && p.op.text.equals("-") && p.right.op.type == number) {
		try {
			Parser q = (Parser) p.clone();
			q.op.text = "+";
			q.right.op.text = "" + (-Double.parseDouble(q.right.op.text));
			return recursiveEqualsTree(q);
		} catch (CloneNotSupportedException e) {
			return false;
		}
	}
	
	if (p.op.text.equals("+") && op.text.equals("-") && right.op.type == number) {
		try {
			Parser q = (Parser) clone();
			q.op.text = "+";
			q.right.op.text = "" + (-Double.parseDouble(q.right.op.text));
			return q.recursiveEqualsTree(p);
		} catch (CloneNotSupportedException e) {
			return false;
		} 
	}

    if (!op.text.equals(p.op.text)) return false;
    // Only the two operands of one node may swap. Regrouping such as (a+b)+c against a+(b+c) does
    // not match.
    if (op.type == operator && (op.text.equals("+") || op.text.equals("*"))) { //if associative and commutative...
       if ((left.recursiveEqualsTree(p.left) && right.recursiveEqualsTree(p.right)) || (left.recursiveEqualsTree(p.right) && right.recursiveEqualsTree(p.left))) return true;
       else return false;
    } else {
       if (op.type != unary && left != null && !left.recursiveEqualsTree(p.left)) return false;
       if (right != null && !right.recursiveEqualsTree(p.right)) return false;
       return true;
    }
}

/**
 * Determines if the two Parser expressions are equal up to a constant C.
 * @param user The user's expression interpreted as a Parser object.
 * @return true if the user's expression is equal to this correct expression, up to a constant value C.
 * @exception UnableToGradeException unable to grade the question.
 */
public boolean equalsModC(Parser user) {
	
	Parser corr = this;
	
	Random rand = new Random();
	RealInterval user_val = new RealInterval();
	RealInterval corr_val = new RealInterval();
	// The common difference starts as the whole real line and is intersected with user-corr on
	// every defined sample. An empty intersection means no single constant C fits.
	RealInterval intersection = new RealInterval(Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY);
	
	
	String[] vars = stringArrayUnion(corr.getVariables(),user.getVariables()); // returns the union
	
	int n = vars.length;  // number of variables
	double[] values = new double[n];
	
	int samples = 0; //Samples where the correct answer is defined
	int hits = 0;
	for (int i=1; i<TRIALS && hits<HITS && samples<SAMPLES; i++) {
		for (int j=0; j<n; j++) {
			values[j] = DIST_center + DIST_deviation*rand.nextGaussian();
		}
		
		int user_exists = 1; //1 means is defined, and ==0 means undefined, and == -1 means there is no value here
		//GRADE USER
		try {
			user_val = (RealInterval) user.eval(vars,values);		
		} catch (Exception e) {
			if (e instanceof IACertainNaNException) {
				user_exists = -1;
			} else {
				user_exists = 0;
			}
		}
			
		//GRADE EXPECTED
		int corr_exists = 1; //1 means is defined, and ==0 means undefined, and == -1 means there is no value here		
		try {		
			corr_val = (RealInterval) corr.eval(vars,values);
		} catch (Exception e) {
			if (e instanceof IACertainNaNException) {
				corr_exists = -1;
			} else {
				corr_exists = 0;
			}
		}
		
		if (corr_exists == 1) samples++;
		//DECISION TIME
		if (user_exists == 1 && corr_exists == 1) {
			try {  //all sampled differences user - corr must share a common value C
				intersection.intersect(IAMath.sub(user_val,corr_val));  //throws exception if no intersection
			} catch (IAException e) {
				return false;
			}
			
			//Logic for if we count this as a hit
			double w = IAMath.width(user_val);
        	if (w <=  2.0*IAMath.width(corr_val) || w <= 0.001*Math.abs(IAMath.midpoint(corr_val).lo()) + 0.001) hits++; //We may count this as a hit
			
		} else if (user_exists*corr_exists == -1) { //one is defined where the other certainly is not, no need to keep going
			return false;
		}
		
	}
	
	// An interval still reaching beyond 1E9 counts as not equal rather than as ungradable. This
	// includes the untouched starting interval when no sample was defined.
	if (Math.abs(intersection.hi()) > 1E9) return false;
	if (hits >= HITS) return true;
	throw new UnableToGradeException(MessageUtils.getMessage("Parser.Error.UnableToGrade"));
}

/**
 * Evaluates the parser and all of its children.
 * @param variables The variables to be evaluated.
 * @param values The variable values.
 * @return The evaluated expression.
 */
public Object eval(String[] variables, RealInterval[] values) {
   if (op.type == variable) {
	   if (variables != null) {
		   for (int i=0; i<variables.length; i++) {
		    	// The first matching name wins. A variable with no entry throws
		    	// IllegalArgumentException, which the equality checks count as undefined, not as
		    	// certainly NaN.
		    	if (op.text.equals(variables[i])) return values[i];
		   }
	   }
	   throw new IllegalArgumentException(MessageUtils.getMessage("Parser.Error.VariableHasNoValue", new Object[]{op.text}));
   }
   if (op.type == number || op.type == constant) {
      // Numbers and constants are parsed once and cached in op.value. Later evaluations read the
      // cache, so changing op.text of a token that was already evaluated does not change its
      // value.
      if (op.value == null) op.value = evaluate(null,op,null);
      return op.value;
   }
   Object leftValue = left == null ? null : left.eval(variables,values);
   Object rightValue = right == null ? null : right.eval(variables,values);
   return evaluate(leftValue,op,rightValue);
}

/**
 * Evaluates the parser and all of its children.
 * @param variables The variables to be evaluated.
 * @param values The variable values.
 * @return The evaluated expression.
 */
public Object eval(String[] variables, double[] values) {
	RealInterval[] intervalValues = new RealInterval[values.length];
	for (int i=0; i < values.length; i++) {
		intervalValues[i] = new RealInterval(values[i]);
	}
	return eval(variables,intervalValues);
}

/**
 * Evaluates the parser with the input argument.
 * @param x The value of the variable inputed into the function evaluated by the parser. NOTE: The variable is assumed to be "x"
 * @return The evaluated expression.
 */
public final double eval(double x) {
	String[] variable = new String[1];
	variable[0] = "x";
	double[] value = new double[1];
	value[0] = x;
	Object result = eval(variable,value);
	if(result instanceof RealInterval) {
		// Only the variable named "x" is bound, so any other variable throws. The interval result
		// is reduced to its midpoint.
		return(IAMath.midpoint((RealInterval)result).lo());
	}
	return(Double.NaN);
}

protected Object evaluate(Object l, Token op, Object r) {
	RealInterval leftValue = (RealInterval) l;
	RealInterval rightValue = (RealInterval) r;
	
	if (op.type == unary) return IAMath.uminus(rightValue);
	if (op.type == operator) {
		switch (op.text.charAt(0)) {
			case '+': return IAMath.add(leftValue,rightValue);
			case '-': return IAMath.sub(leftValue,rightValue);
			case '*': return IAMath.mul(leftValue,rightValue);
			case '/': return IAMath.div(leftValue,rightValue);
			case '^': return IAMath.power(leftValue,rightValue);
			// right times [-1,1] gives one interval covering both left+right and left-right. For
			// example, 3 ? 2 gives [1,5].
			case '?': return IAMath.add(leftValue,IAMath.mul(rightValue,NEG_ONE_TO_ONE)); //leftValue +/- rightValue
			default: return null;
		}
	} 
	if (op.type == function) {
		if (op.text.equals("sin")) return IAMath.sin(rightValue);
		if (op.text.equals("cos")) return IAMath.cos(rightValue);
		if (op.text.equals("tan")) return IAMath.tan(rightValue);
		if (op.text.equals("hypsin")) return evalSinh(rightValue);
		if (op.text.equals("hypcos")) return evalCosh(rightValue);
		if (op.text.equals("hyptan")) return evalTanh(rightValue);
		if (op.text.equals("hypsec")) return evalSech(rightValue);
		if (op.text.equals("hypcsc")) return evalCsch(rightValue);
		if (op.text.equals("hypcot")) return evalCoth(rightValue);
		if (op.text.equals("archypsin")) return evalArcsinh(rightValue);
		if (op.text.equals("archypcos")) return evalArccosh(rightValue);
		if (op.text.equals("archyptan")) return evalArctanh(rightValue);
		if (op.text.equals("archypsec")) return evalArcsech(rightValue);
		if (op.text.equals("archypcsc")) return evalArccsch(rightValue);
		if (op.text.equals("archypcot")) return evalArccoth(rightValue);
		// The base-10 log is computed as ln(x)/ln(10).
		if (op.text.equals("log")) return IAMath.div(IAMath.log(rightValue),LOG_TEN);
		if (op.text.equals("ln")) return IAMath.log(rightValue);
		if (op.text.equals("abs")) return IAMath.abs(rightValue);
		if (op.text.equals("sqrt")) return IAMath.evenRoot(rightValue,2.0);
		if (op.text.equals("asin") || op.text.equals("arcsin")) return IAMath.asin(rightValue);
		if (op.text.equals("acos") || op.text.equals("arccos")) return IAMath.acos(rightValue);
		if (op.text.equals("atan") || op.text.equals("arctan")) return IAMath.atan(rightValue);
		// Reciprocal functions divide the point interval [1,1] by the base function.
		if (op.text.equals("sec")) return IAMath.div(ONE_TO_ONE,IAMath.cos(rightValue));
		if (op.text.equals("csc")) return IAMath.div(ONE_TO_ONE,IAMath.sin(rightValue));
		if (op.text.equals("cot")) return IAMath.div(ONE_TO_ONE,IAMath.tan(rightValue));
		if (op.text.equals("arcsec")) return IAMath.acos(IAMath.div(ONE_TO_ONE,rightValue));
		if (op.text.equals("arccsc")) return IAMath.asin(IAMath.div(ONE_TO_ONE,rightValue));
		if (op.text.equals("arccot")) return IAMath.atan(IAMath.div(ONE_TO_ONE,rightValue));
		
		if (op.text.equals("exp")) return IAMath.exp(rightValue); //"EXP" is stored lowercased by the tokenizer
		
		throw new ArithmeticException(MessageUtils.getMessage("Parser.Error.UnknownFunction") + op.text);
	} else if (op.type == constant) {
		// Only Pi and e evaluate. Infinity and Theta pass the tokenizer as constants but throw
		// here.
		if (op.text.equals("Pi")) {
			return IAMath.PI;
		} else if (op.text.equals("e")) {
			return IAMath.E;
		} else {
			throw new ArithmeticException(MessageUtils.getMessage("Parser.Error.UnknownConstant") + op.text);
		}
	} else if (op.type == number) {
		return new RealInterval(Double.valueOf(op.text).doubleValue());
	}
	
	if (op.type == variable) {
		throw new IllegalArgumentException(MessageUtils.getMessage("Parser.Error.ProblemWithToken"));
	}
	
	throw new ArithmeticException(MessageUtils.getMessage("Parser.Error.CannotEvaluateToken") + op.type);

}

/**
 * The hyperbolic functions are built from exp(x) and exp(-x).
 */
private RealInterval evalSinh(RealInterval x) {
	RealInterval a = IAMath.exp(x);
	RealInterval b = IAMath.exp(IAMath.uminus(x));
	return IAMath.div(IAMath.sub(a,b),new RealInterval(2.0));
}

private RealInterval evalCosh(RealInterval x) {
	RealInterval a = IAMath.exp(x);
	RealInterval b = IAMath.exp(IAMath.uminus(x));
	return IAMath.div(IAMath.add(a,b),new RealInterval(2.0));
}

private RealInterval evalTanh(RealInterval x) {
	RealInterval a = IAMath.exp(x);
	RealInterval b = IAMath.exp(IAMath.uminus(x));
	return IAMath.div(IAMath.sub(a,b),IAMath.add(a,b));
}

private RealInterval evalSech(RealInterval x) {
	RealInterval a = IAMath.exp(x);
	RealInterval b = IAMath.exp(IAMath.uminus(x));
	return IAMath.div(new RealInterval(2.0),IAMath.add(a,b));
}

private RealInterval evalCsch(RealInterval x) {
	RealInterval a = IAMath.exp(x);
	RealInterval b = IAMath.exp(IAMath.uminus(x));
	return IAMath.div(new RealInterval(2.0),IAMath.sub(a,b));
}

private RealInterval evalCoth(RealInterval x) {
	RealInterval a = IAMath.exp(x);
	RealInterval b = IAMath.exp(IAMath.uminus(x));
	return IAMath.div(IAMath.add(a,b),IAMath.sub(a,b));
}

/**
 * arcsinh x = ln(x + sqrt(x^2+1)), and below it arccosh x = ln(x + sqrt(x^2-1)).
 */
private RealInterval evalArcsinh(RealInterval x) {
	RealInterval a = IAMath.mul(x,x);
	RealInterval b = IAMath.add(a,new RealInterval(1.0));
	RealInterval c = IAMath.evenRoot(b,2.0);
	return IAMath.log(IAMath.add(x,c));
}

private RealInterval evalArccosh(RealInterval x) {
	RealInterval a = IAMath.mul(x,x);
	RealInterval b = IAMath.sub(a,new RealInterval(1.0));
	RealInterval c = IAMath.evenRoot(b,2.0);
	return IAMath.log(IAMath.add(x,c));
}

/**
 * arccoth x = ln((x+1)/(x-1))/2, and arctanh below uses (1+x)/(1-x).
 */
private RealInterval evalArccoth(RealInterval x) {
	RealInterval a = IAMath.add(x,new RealInterval(1.0));
	RealInterval b = IAMath.sub(x,new RealInterval(1.0));
	RealInterval c = IAMath.log(IAMath.div(a,b));
	return IAMath.div(c,new RealInterval(2.0));
}

private RealInterval evalArctanh(RealInterval x) {
	RealInterval a = IAMath.add(new RealInterval(1.0),x);
	RealInterval b = IAMath.sub(new RealInterval(1.0),x);
	RealInterval c = IAMath.log(IAMath.div(a,b));
	return IAMath.div(c,new RealInterval(2.0));
}

private RealInterval evalArccsch(RealInterval x) {
	RealInterval a = IAMath.div(new RealInterval(1.0),x);
	RealInterval b = IAMath.add(new RealInterval(1.0),IAMath.mul(a,a));
	RealInterval c = IAMath.add(a,IAMath.evenRoot(b,2.0));
	return IAMath.log(c);
}

private RealInterval evalArcsech(RealInterval x) {
	RealInterval a = IAMath.div(new RealInterval(1.0),x);
	RealInterval b = IAMath.sub(IAMath.mul(a,a),new RealInterval(1.0));
	RealInterval c = IAMath.add(a,IAMath.evenRoot(b,2.0));
	return IAMath.log(c);
}

/**
 * In full mode the name matches case-insensitively and is stored lowercased. In restricted mode
 * only RESTRICTED_FUNCTIONS are accepted: a name equal to a full-function entry throws, and any
 * other word returns false so the letter scan goes on.
 */
protected boolean foundFunctionIn(Token thisToken, boolean useFullFunctions) {
   String name = thisToken.text.toLowerCase();
   if (useFullFunctions) {
	   for (int i=0; i<FULL_FUNCTIONS.length; i++) {  //search down functions and don't give exception
		   if (name.equalsIgnoreCase(FULL_FUNCTIONS[i])) {
				   thisToken.type = function;
				   thisToken.text = name.toLowerCase();
				   return true;
			}
	   }
	   return false;
   } else {
	   for (int i=0; i<RESTRICTED_FUNCTIONS.length; i++) {  //search down functions and see what we can do.
		   if (name.equals(RESTRICTED_FUNCTIONS[i])) {
				   thisToken.type = function;
				   thisToken.text = name.toLowerCase();
				   return true;
		   }
	   }
	   for (int i=0; i<FULL_FUNCTIONS.length; i++) {  //search down functions and see if it is in full to throw exception 
		   if (name.equalsIgnoreCase(FULL_FUNCTIONS[i])) {
			   throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.CannotUseThisFunction", new Object[]{thisToken.text}));
		   }
	   }  
	   return false;
   }
}

/** @return array of variables in 'this'. */
public final String[] getVariables() {
	// Each result lists every name once, because leaves give one name and the union drops names of
	// the first array already in the second.
	if (op.type == variable) {
		String[] sa = new String[1];
		sa[0] = op.text;
		return sa;
	} else if (left != null) {
		if (right != null) 
			return stringArrayUnion(left.getVariables(),right.getVariables());
		else 
	   		return left.getVariables();
	} else if (right != null) {
		  return right.getVariables();
	}
	return new String[0];
}

/** Overrides Object.hashCode().
 *  Returns 0. */
public int hashCode() {
	// The constant hash never depends on the tree, which fits an equality decided by sampling
	// rather than by structure.
	return 0;
}

public static void main(String[] args) {
	Parser p = new Parser(args[0],USE_PLUS_OR_MINUS_OPERATOR);
	System.out.println("" + p);
   
   	Parser q = new Parser(args[1]);
	System.out.println("" + q);
    
	System.out.println("Equality: " + p.equals(q));
	System.out.println("Equality Mod C: " + p.equalsModC(q));
	System.out.println("Equality by Tree: " + p.equalsTree(q));
	
	// equalsTree simplified both parsers in place, which this print of q shows. The equality calls
	// above can throw UnableToGradeException.
	System.out.println("" + q);
 	
}

//higher values bind more loosely; the expression is split at the loosest top-level operator
int operatorPrecedence(Token t) {
   if (t.type == operator) {
      // a/b*c splits at '*' into (a/b)*c, and a*b/c also splits at '*' into a*(b/c). a+b-c splits
      // at '+' into a+(b-c).
      switch (t.text.charAt(0)) {
      case '*': return 4;
      case '/': return 3;
      case '-': return 5;
      case '+': return 6;
      case '?': return 7; // '?' corresponds to '+/-' 
      case '^': return 1;
      default:
         throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.UnrecognizedBinaryOperator", new Object[]{t}));  
      }
   } else if (t.type == unary) {
      // Unary minus binds tighter than '*' and '/' but looser than '^'.
      return 2;
   } else {
       throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.BadBinaryOperator", new Object[]{t}));  }
   }
   private static boolean isAlpha(char c) {
	   if (((c>='a') && (c<='z')) || ((c>='A') && (c<='Z'))) return true;
	   return false;
   }
   private static boolean isNum(char c) { 
	  if ((c>='0') && (c<='9')) return true;
	  return false;
   }
   boolean isOperator(char c) {
	  if ((c=='+') || (c=='-') || (c=='*') || (c=='/') || (c=='^')||(c=='?')) return true;
	  return false;
   }
   private static boolean isWhite(char c) {
	  if ((c==' ') || (c=='\t') || (c=='\n') || (c=='\r')) return true;
	  return false;
   }
   
   /** return the union of two String[]: the elements of a not in b, followed by all of b. */
   public static String[] stringArrayUnion(String[] a, String[] b) { 
	   Vector v = new Vector();
	   outer:
	   for (int i=0; i<a.length; i++) {
		   for (int j=0; j<b.length; j++) {  //checks to see if there are things in common
				   if (a[i].equals(b[j])) continue outer;
		   }
		   v.addElement(a[i]);
	   }
	   // For example, {x,y} and {y,z} give {x,y,z}.
	   String[] c = new String[v.size()+b.length];
	   v.copyInto(c);
	   for (int i=0; i<b.length; i++)
		   c[i+v.size()] = b[i];
	   return c;
   }
	
	/**
	 * Returns an algebraic representation of this Parser object.
	 * @return An algebraic representation of this Parser object.
	 */
	public String toString() {
     	if(op.type == unary) {return("(-" + right.toString() + ")");}
     	else if(op.type == operator) {
     		// A '?' node prints only its left operand.
     		if(op.text.charAt(0) == '?') {return(left.toString());} // '?' corresponds to '+/-'
     		else {return("(" + left.toString() + op.text + right.toString() + ")");}
     	}
     	else if(op.type == function) {return(op.text + "(" + right.toString() + ")");} 
     	else if(op.type == number) {return(op.text);} 
     	else if(op.type == constant) {return(op.text);} 
     	else {return(op.text);}
	}
	
	private static String tokenListToString(Token[] tokens) {
	   	String s = "";
	   	for(int i = 0; i < tokens.length;)
	   		s += tokens[i++].text;
	   	return(s);
	}

   
   private Token[] tokenize(String src, int mode) {
   	// "exp(" is rewritten to "EXP(" because the letter scan stops at the first prefix that is a
   	// constant, and "e" would cut "exp(x)" into e*x*p*(x). No prefix of "EXP" is a constant. In
   	// full-function mode foundFunctionIn matches it case-insensitively and stores it as "exp".
   	String s = src.replaceAll("exp(\\s)*\\(","EXP(");
	Vector tokens = new Vector();
	int pos = 0;
    boolean useFullFunctions = true;
    if ((mode & USE_RESTRICTED_FUNCTIONS) == USE_RESTRICTED_FUNCTIONS) useFullFunctions = false;
    boolean oneCharPerVar = true;
    if ((mode & MULTI_CHAR_PER_VAR) == MULTI_CHAR_PER_VAR) oneCharPerVar = false;
    boolean usePlusOrMinus = false;
    if ((mode & USE_PLUS_OR_MINUS_OPERATOR) == USE_PLUS_OR_MINUS_OPERATOR) usePlusOrMinus = true;
	
	// The trailing space is a sentinel. Every branch reads one character ahead, and the loop ends
	// before the space is tokenized.
	s += " ";
	char c = s.charAt(pos++);
	loop:
	while (pos < s.length()) {
	   if (isWhite(c)) {
		  c = s.charAt(pos++);
	   } else if (isAlpha(c)) {
		  StringBuffer sb = new StringBuffer();
		  Token thisToken = new Token();
		  tokens.addElement(thisToken);
		  // After each letter the text so far is tried as a constant, then as a function, and the
		  // first match ends the token and restarts the outer loop. So "sinx" gives sin then x,
		  // and "cosh" gives cos then the variable h.
		  do {
			 sb.append(c);
			 c = s.charAt(pos++);
			 thisToken.text = sb.toString();
			 if (
			 substitutedForConstantsIn(thisToken) ||
			 foundFunctionIn(thisToken, useFullFunctions)) 
			 	continue loop;
		  }
		   while (isAlpha(c));
		  thisToken.type = variable;
		  // In one-letter mode the scan rewinds to just after the first letter, so the remaining
		  // letters are read again and can still form a constant or function. For "abc", pos goes
		  // back from 4 to 1, c becomes 'b', and the token keeps only "a".
		  if (oneCharPerVar) {
		  	pos -= thisToken.text.length();
		  	c = s.charAt(pos++);
	      	thisToken.text = "" + thisToken.text.charAt(0);
		  }
	   } else if (isNum(c) || c=='.') {
		  StringBuffer sb = new StringBuffer();
		  Token thisToken = new Token();
		  tokens.addElement(thisToken);
		  // A number may start or end with '.', as in ".5" or "5.".
		  if (isNum(c)) do {
			 sb.append(c);
			 c = s.charAt(pos++);
		  } 
		  while(isNum(c));
		  if (c=='.') do {
			 sb.append(c);
			 c= s.charAt(pos++);
		  } 
		  while (isNum(c));
		  while (isWhite(c) && pos<s.length()) c = s.charAt(pos++);
		  // Only a capital 'E' starts an exponent, with spaces on either side skipped. A lowercase
		  // 'e' stays the constant, so "2e3" reads as 2*e*3. A '+' after 'E' is dropped, and
		  // digits must follow.
		  if (c=='E' && !s.startsWith("XP(", pos)) {   //to get Exponential coming out of Input
			 sb.append('E');
			 for (c=s.charAt(pos++); isWhite(c) && pos<s.length(); c=s.charAt(pos++))
				;
			 if (c=='-') {
				sb.append(c);
				c = s.charAt(pos++);
			 }
			 if (c=='+') {
				c = s.charAt(pos++);
			 }
			 if (!isNum(c))
			 	throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.BadNumberFormat", new Object[]{sb}));
			 do {
				sb.append(c);
				c = s.charAt(pos++);
			 }
			  while(isNum(c));
		  }
		  thisToken.text = sb.toString();
		  thisToken.type = number;
	   } else {
		  Token thisToken = new Token(""+c,"");
		  if (c=='(') thisToken.type = openParen;
		  else if (c==')') thisToken.type = closeParen;
		  else if (isOperator(c)) {
		  	// '?' is accepted only with USE_PLUS_OR_MINUS_OPERATOR.
		  	if (c == '?' && !usePlusOrMinus) throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.BadOperator"));
		  	thisToken.type = operator;
		  }
		  else throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.BadCharacter", new Object[]{Character.valueOf(c)})); 
		  tokens.addElement(thisToken);
		  c = s.charAt(pos++);
	   }
	}
	  
	//now we modify the tokens for the following cases: UNARY MINUS ("-x"), and MULTIPLICATION ("ABC")
	for (int i=0; i<tokens.size(); i++) {
	   Token a = i == 0 ? null : (Token)tokens.elementAt(i-1);
	   Token b = (Token)tokens.elementAt(i);
	   if ((i == 0 || a.type == openParen || a.type == operator || a.type == unary) &&
		   (b.text.equals("-") || b.text.equals("+"))) b.type = unary;
	   else if(i > 0 && 
			  (a.type == variable || a.type == number || a.type == constant || a.type == closeParen) &&
			  (b.type != operator) && (b.type != closeParen)) {
		   // i++ steps onto b, so the loop's own increment moves past b and the inserted '*' is
		   // never examined.
		   tokens.insertElementAt(new Token("*",operator),i++);
	   }
	}
	Token[] r = new Token[tokens.size()];
	tokens.copyInto(r);
	return r;
   }

   /**
    * Works on a deep clone, so this tree is unchanged. Returns null when p is null or x does not
    * occur.
    */
   public Parser substitute(String x, Parser p) {
	  if (p==null) return null;
	  try {
		Parser cl = (Parser)clone();
	    if (!destructiveSubstitute(x,cl,p)) return null;
		return cl;
	  } catch (CloneNotSupportedException e) {
		return null;
	  }
   }

   protected boolean substitutedForConstantsIn(Token thisToken) {
	  for (int i=0; i<CONSTANTS.length; i++) {  //search down constants
		 if (thisToken.text.equals(CONSTANTS[i][0])) {
				thisToken.text = CONSTANTS[i][1];
				thisToken.type = constant;
				return true;
			}
	  }
	  return false;
   }
   	
}
