package gateway.question;

import gateway.question.random.RandomizationVariables;
import gateway.response.Response;

import java.util.StringTokenizer;

/**
 * MultipartVersion is a helper class for MultipartQuestion.  It 
 * manages the versions of each of the subquestions of the
 * MultipartQuestion.
 *
 *
 */
class MultipartVersion {
    private Version[] subVersions;
    private RandomizationVariables globalVars;

    private final static String DELIMITER = ","; //delimiter between the stored subquestion versions

    /**
     * Builds a MultipartVersion based on a set of questions.
     *
     */
    public MultipartVersion( Question[] qus, RandomizationVariables global ) {
        this.globalVars = global;

        subVersions = new Version[qus.length];

        for ( int i=0; i<qus.length; i++ ) {
            subVersions[i] = qus[i].getVersion( globalVars );
        }
    }

    /**
     * Creates a MultipartVersion from the stored form of theVersion,
     * one subquestion version per delimited token.
     *
     */
    public MultipartVersion( Version theVersion ) {
        theVersion.getRandomization();

        StringTokenizer stz = new StringTokenizer( theVersion.getLocal(), DELIMITER );

        subVersions = new Version[ stz.countTokens() ];
        for( int i=0; i<subVersions.length; i++ ) {
            String t = stz.nextToken();

            Version sv = new Version(unescape(t));
            sv.getRandomization();
            subVersions[i] = sv;
        }
    }

    /**
     * Returns a Version for the given subquestion.
     *
     */
    public Version getVersion( int i ) {
        return subVersions[i];
    }

    /**
     * Escapes the provided string.
     *
     * NOTE: Currently simply calls a static method in Response.
     *
     */
    private String escape( String s ) {
        return Response.escape( s );
    }

    /**
     * Renders this MultipartVersion in a manner suitable for storage in the
     * database.
     *
     * Each subquestion's stored form carries its own RandomizationVariables.
     *
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<subVersions.length; i++ ) {
            sb.append( escape( subVersions[i].toString() ) );
            if ( i<subVersions.length ) {
                sb.append( DELIMITER );
            }
        }
        return sb.toString();
    }

    /**
     * Unescapes the provided string.
     *
     * NOTE: Currently simply calls a static method in Response.
     *
     */
    private String unescape( String s ) {
        return Response.unescape( s );
    }
}
