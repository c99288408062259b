/*
 * A holder pairs a question DTO with its last-access time in milliseconds, which QuestionCache
 * updates on each hit and compares against EXPIRY to evict idle entries.
 */
package com.tallezo.velrenor.gateway.monitor;

import com.tallezo.velrenor.pm.dto.QuestionDTO;

public class QuestionWithTime {
    private Long lastAccessed;  
    private QuestionDTO questionDTO;
    
    public QuestionWithTime(QuestionDTO questionDTO, Long lastAccessed) {
        this.questionDTO = questionDTO;
        this.lastAccessed = lastAccessed;
    }
    
    public QuestionDTO getQuestionDTO() { return questionDTO; }
    
    public Long getLastAccessed() { return lastAccessed; }
    public void setLastAccessed(Long lastAccessed) { this.lastAccessed = lastAccessed; }
}
