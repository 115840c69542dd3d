[playlist]
NumberOfEntries=1
File1=http://localhost:8080/stream
Length1=-1
Version=2
