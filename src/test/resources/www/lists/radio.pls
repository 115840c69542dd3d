[playlist]
File1=http://localhost:8080/stream
File2=http://localhost:8080/stream?quality=high
Title1=Valleza Radio Low
Title2=Valleza Radio High
NumberOfEntries=2
Version=2
