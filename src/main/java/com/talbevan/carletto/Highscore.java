package com.talbevan.carletto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Ten-slot table kept sorted by score, highest first. Empty slots hold "" with score 0.
 */
public class Highscore {

	private MenuScreen menu=null;
	
	private String names[];//max 10 strings and records for names
	private int scores[];//max 10 records for scores
	
	public Highscore(MenuScreen menu){
		this.menu=menu;
		names=new String[10];
		scores=new int[10];
		for(int i=0;i<10;i++) {
			names[i]="";
			scores[i]=0;
		}
		load();
	}
	
	/**
	 * A name already in the table keeps a single entry. Its score only rises, and it then moves up
	 * past every entry with an equal or lower score. Otherwise the new entry goes above every
	 * lower score, shifting the rest down and dropping the tenth. A score not above the tenth is
	 * ignored.
	 */
	public final void addScore(String name,int scoreValue){		
		for(int i=0; i<10;i++){
			if(names[i].equals(name)){//check if that name or record is already in table	
				if(scores[i]<scoreValue){
					scores[i]=scoreValue;		
					//sort the table - this record is higher
					int index=i;
					while(index>0 && scores[index-1]<=scores[index]){
						String tmpname=names[index];
						names[index]=names[index-1];
						names[index-1]=tmpname;
						int tmpscore=scores[index];
						scores[index]=scores[index-1];
						scores[index-1]=tmpscore;
						index--;
					}
				}
				return;
			}
		}
		// Index 10 is one past the last slot. For example, with scores 900, 500, 0 ..., adding 600
		// stops at index 1 and shifts 500 down to slot 2.
		int index=10;
		//sort the table -we don't have records with given name and value in it yet
		//but we have to check if it's place is in table
		while(index>0 && scores[index-1]<scoreValue){
			//if there is space then move record that is there to the next place
			if(index<10){
				scores[index]=scores[index-1];
				names[index]=names[index-1];
			}
			index--;
		}
		if(index!=10){
			scores[index]=scoreValue;
			names[index]=name;
		}
	}

	/**
	 * Only the first record is read, and save always leaves exactly one. It must hold ten
	 * name/score pairs in write order. On any failure, the slots not yet read keep their current
	 * values.
	 */
	public final void load(){
		try
        {
			//In this function we open data from storage to memory
            RecordStore rsDataStore = RecordStore.openRecordStore((MenuScreen.rmsDbName) + "_score", true );
            
            if ( rsDataStore.getNumRecords() > 0 )
            {                
                RecordEnumeration reScore = rsDataStore.enumerateRecords( null, null, false );
                ByteArrayInputStream strmByteStream = null;
                byte[] byteDataRecord = null;
                
                byteDataRecord = reScore.nextRecord();
                
                strmByteStream = (new ByteArrayInputStream( byteDataRecord ));                
                DataInputStream strmDataType = new DataInputStream( strmByteStream ); // to hold our stored data
                for(int i=0;i<10; ++i ){
	                    names[i]=strmDataType.readUTF();
	                    scores[i]=strmDataType.readInt();
                }
            }
            rsDataStore.closeRecordStore();
        }
        catch ( Exception e )
        {
        }
	}
    
	/**
	 * Deleting first leaves the store with just the one record that load reads. A missing store is
	 * ignored.
	 */
	public final void save(){
        try{            
			//we want to destroy old recordstore and then create a new one and fill it with data
            RecordStore.deleteRecordStore((MenuScreen.rmsDbName) + "_score");            
        }
        catch ( Exception e ){   
        }
        
        try
        {
            RecordStore rsDataStore = RecordStore.openRecordStore((MenuScreen.rmsDbName) + "_score", true );
            
            // 50 is only the starting capacity; the buffer grows to fit all ten pairs.
            ByteArrayOutputStream strmByteStream = new ByteArrayOutputStream( 50 ); 
            DataOutputStream strmDataType = new DataOutputStream( strmByteStream ); //to hold our stored data
            // Write/store the given values to the buffer

				for(int i=0;i<10; ++i ){
	                //Store name
	                strmDataType.writeUTF( names[i] );
	                strmDataType.writeInt( scores[i] );
                }

            byte[] byteDataRecord = strmByteStream.toByteArray();

                // Add the data record to the RecordStore
                rsDataStore.addRecord( byteDataRecord,
                                       0,
                                       byteDataRecord.length );
            rsDataStore.closeRecordStore();
        }
        catch ( Exception e )
        {
        }
	}

	/**
	 * Slots with score 0 are left out, and numbering counts only the shown rows, so the list reads
	 * 1, 2, 3 without gaps.
	 */
	public final String getScoresText(){
		//function for highscores viewer in menuscreen
		String scoretext="";
		scoretext+="Local scores:\n";
		int number=0;
		for(int i=0; i<10;i++){
			if(scores[i]!=0){
				number++;
				scoretext+=" "+Integer.toString(number)+". "+names[i]+" - "+scores[i]+"\n";
			}
		}
		if(number==0) scoretext+=" No highscores yet\n";
		return scoretext;
	}
}
